package com.zalsavel.fuzel.screens.canvas;

import static com.zalsavel.fuzel.app.AppTests.step;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsavel.common.photopicker.DevicePhotoFragment;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.GalleryStore;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.activities.EditCanvasActivity;
import com.zalsavel.fuzel.screens.activities.FuzelPhotoPickerActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppPrefs;
import unnamed.CollageTemplate;
import unnamed.FixedMoldTemplateGenerator;
import unnamed.SizeF;
import unnamed.TemplateItem;
import unnamed.TemplatePack;
import unnamed.ToolRegistry;

/**
 * What the collage tests share besides AppTests: the app started from its launcher, photos picked
 * as the picker takes them, the screens that follow (each given a frame of the looper's clock),
 * the background service run on what it is sent, and a collage of the free pack.
 */
public final class CollageTests {

    private CollageTests() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = AppTests.start(type, intent);
        step();
        return activity;
    }

    /** The screen {@code from} started next, built from its intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, AppTests.next(from, type));
    }

    /** Lets the main looper and its clock run for a while, for animations and posted work. */
    static void run(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            step();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper and the services the app starts until the condition holds (60 s at most). */
    static void waitFor(final Callable<Boolean> condition) throws Exception {
        AppTests.waitFor(60000, () -> {
            runStartedServices();
            return condition.call();
        });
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
    public static MainActivity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity home = start(MainActivity.class, AppTests.launcher());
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
            File photo = AppTests.writePhoto(new File(app.getExternalFilesDir(null), "IMG_" + i + ".jpg"), 400, 300, colors[i]);
            GalleryStore.insert(photo, "1", "Camera", 1000L * (colors.length - i));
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
            step();
        }
        // The picker's Done (its toolbar hands the tap to onDone)
        picker.onDone();
        step();
        return picker;
    }

    /** The canvas of a new collage of the colours, as the template picker opens it. */
    public static EditCanvasActivity editCanvas(int... colors) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCanvasActivity.class);
        intent.putExtra("fuzel", collage(colors));
        intent.putExtra("fuzel-tool-ids", ToolRegistry.getInstance().getDefaultToolIds());
        return start(EditCanvasActivity.class, intent);
    }

    /** The bottom bar's tool with the icon, tapped; its asset browser shown. */
    public static void openTool(EditCanvasActivity canvas, int icon) throws Exception {
        RecyclerView tools = (RecyclerView) ((ViewGroup) canvas.findViewById(R.id.bottom_bar))
                .findViewById(R.id.recycler_view);
        waitFor(() -> tools.getChildCount() > 0 && canvas.getFuzelView().getGridView().getMoldCount() > 0);
        for (int i = 0; i < tools.getChildCount(); i++) {
            ImageView view = (ImageView) tools.getChildAt(i).findViewById(R.id.icon);
            if (shadowOf(view.getDrawable()).getCreatedFromResId() == icon) {
                tools.getChildAt(i).performClick();
            }
        }
        waitFor(() -> {
            Fragment browser = canvas.getSupportFragmentManager().findFragmentByTag("asset-browser");
            return browser != null && browser.isResumed();
        });
    }

    /**
     * A collage of the free "simple" pack for device photos of the colours, as the template picker
     * generates its layouts (the templates installed by home first).
     */
    public static CollageTemplate collage(int... colors) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<PhotoItem> photos = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            File file = AppTests.writePhoto(new File(app.getExternalFilesDir(null), "photo_" + i + ".jpg"), 400, 300, colors[i]);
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
        waitFor(() -> AppTests.findFragment(activity, type) != null);
        return AppTests.findFragment(activity, type);
    }

    static void click(View view) {
        view.performClick();
        step();
    }
}
