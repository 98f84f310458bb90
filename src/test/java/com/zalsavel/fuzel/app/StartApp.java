package com.zalsavel.fuzel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalsavel.fuzel.core.photo.LocalPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.CollageTemplate;
import unnamed.FuzelManager;

/**
 * The start command: Android's start of the program under Robolectric (the application, then the
 * launcher activity named in the manifest, resumed) against the local backend, and a picture of
 * the screen it shows in target/start.png. The user has one saved collage (a bundled layout with
 * three photos, saved through FuzelManager before the start). Not part of the default test run
 * (its name matches no surefire pattern):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        saveCollage(app);

        Intent launch = AppTests.launcher();
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The screen fills in from the local backend and the disk on other threads, and the
        // slide show fades its first challenge in.
        run(15000);

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + file.getAbsolutePath());
    }

    private static void saveCollage(Application app) throws Exception {
        String layout = new String(Files.readAllBytes(
                new File("src/main/templates/styles/1/templates/3/layoutFuzels/layoutFuzel.json").toPath()), "UTF-8");
        CollageTemplate collage = new CollageTemplate().readJson(new JSONObject(layout));
        collage.fuzelId = "my-first-collage";
        int[] colors = {0xFF4CAF50, 0xFF2196F3, 0xFFFF9800};
        for (int i = 0; i < collage.grid.cells.size(); i++) {
            File photo = AppTests.writePhoto(new File(app.getFilesDir(), "photo" + i + ".jpg"), 300, 300,
                    colors[i % colors.length]);
            collage.grid.cells.get(i).setPhoto(new LocalPhoto(photo.getPath()));
        }
        final boolean[] saved = {false};
        FuzelManager.getInstance();
        FuzelManager.saveFuzel(collage, true, true, new FuzelManager.SaveListener() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }

            @Override
            public void onFailure(Throwable e) {
                saved[0] = true;
            }
        });
        for (int i = 0; i < 200 && !saved[0]; i++) {
            run(50);
        }
    }

    private static void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
