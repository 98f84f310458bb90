package com.zalsavel.fuzel.screens.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseTestReset;
import com.zalsavel.common.photopicker.DevicePhotoFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.activities.FuzelPhotoPickerActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppPrefs;
import unnamed.CollageTemplate;
import unnamed.FixedMoldTemplateGenerator;
import unnamed.SizeF;
import unnamed.TemplateItem;
import unnamed.TemplatePack;
import unnamed.ToolRegistry;

/**
 * What the collage tests share: the app started from its launcher, photos picked as the picker
 * takes them, the screens that follow built from the intents the program sends, the background
 * service run on what it is sent, and waiting for work on other threads.
 */
final class CollageTests {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private CollageTests() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** The controller of a screen started here, to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not started here");
    }

    /** The screen {@code from} started next, built from its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, next(from, type));
    }

    static Intent next(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    static void tearDown() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        started.clear();
        ParseTestReset.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the main looper and its clock run for a while, for animations and posted work. */
    static void run(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds; work runs on other threads too. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idle();
            runStartedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The background service does what the app sent it, as Android would start it. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (FuzelBackgroundService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(FuzelBackgroundService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Home as the launcher starts it, once the bundled templates and tools are installed. */
    static MainActivity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity home = start(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitFor(() -> AppPrefs.isAssetUnpacked() && ToolRegistry.getInstance().tools != null);
        return home;
    }

    /**
     * Device photos (solid colours, 400x300) in the host's MediaStore, and the picker opened from
     * home's new-collage button with all of them picked; returns the picker after Done.
     */
    static FuzelPhotoPickerActivity pickPhotos(MainActivity home, int... colors) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(GalleryStore.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < colors.length; i++) {
            File file = new File(app.getExternalFilesDir(null), "IMG_" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, file.getPath());
            row.put(MediaStore.Images.Media.BUCKET_ID, "1");
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
            row.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * (colors.length - i));
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }

        home.findViewById(R.id.fab_new_collage).performClick();
        FuzelPhotoPickerActivity picker = follow(home, FuzelPhotoPickerActivity.class);
        DevicePhotoFragment all = fragment(picker, DevicePhotoFragment.class);
        RecyclerView grid = (RecyclerView) all.getView().findViewById(R.id.recycler_view);
        // The first cell is the camera
        for (int i = 1; i <= colors.length; i++) {
            final int position = i;
            waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
            grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.photo).performClick();
            idle();
        }
        // The picker's Done (its toolbar hands the tap to onDone)
        picker.onDone();
        idle();
        return picker;
    }

    /**
     * A collage of the free "simple" pack for device photos of the colours, as the template picker
     * generates its layouts (the templates installed by home first).
     */
    static CollageTemplate collage(int... colors) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<PhotoItem> photos = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            File file = new File(app.getExternalFilesDir(null), "photo_" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Its size, as the template picker's preprocessing finds it
            LocalPhoto photo = new LocalPhoto(file.getPath());
            photo.setOriginalSize(new SizeF(400, 300));
            photos.add(photo);
        }
        for (TemplatePack pack : TemplatePack.loadAll()) {
            if (pack.nid == 1) {
                pack.assets = TemplateItem.loadAssets(pack.nid);
                return new FixedMoldTemplateGenerator(pack, photos).generate(colors.length).get(0).project;
            }
        }
        throw new AssertionError("no simple pack");
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) throws Exception {
        waitFor(() -> findFragment(activity, type) != null);
        return findFragment(activity, type);
    }

    static <T extends Fragment> T findFragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static void click(View view) {
        view.performClick();
        idle();
    }
}
