/*
 * Exercises sharing from My collages. The @Before method saves a bundled layout through
 * FuzelManager, opens MyCollageActivity at position 0 and waits until the current collage is set
 * and the first pager page has hidden its progress bar. Every test starts from that screen.
 * nextStarted polls for the next activity the screen starts and consumes it; tapShareOption opens
 * the share menu and clicks one option in it. One test follows the chooser, email and
 * save-to-gallery paths on a single export; the other checks that a Twitter share starts sign-in
 * first and turns a cancelled sign-in into an error.
 */
package com.zalsavel.fuzel.screens.share;

import static com.zalsavel.fuzel.app.AppTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.common.photopicker.TwitterOAuthActivity;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.MyCollageActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.CollageTemplate;
import unnamed.DoneCallback;
import unnamed.FuzelManager;
import unnamed.ProjectStorage;
import unnamed.ShareController;

/** J9: a collage saved to My collages, exported and shared from there. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Kept for the gallery query and the string lookups made inside the tests.
     */
    private Application app;
    private MyCollageActivity activity;

    @Before
    public void openSavedCollage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A collage made from a bundled layout, saved as the canvas saves it
        CollageTemplate collage = ProjectStorage.loadProjectFromPath(
                "src/main/templates/styles/1/templates/3/layoutFuzels/layoutFuzel.json");
        collage.fuzelId = "shared-collage";
        // A one-element array lets the anonymous listener set the flag, since captured locals must
        // be effectively final.
        final boolean[] saved = new boolean[1];
        FuzelManager.SaveListener listener = new FuzelManager.SaveListener() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }

            @Override
            public void onFailure(Throwable e) {
                // Fails the setup with the cause in the message instead of leaving the wait below
                // to time out silently.
                fail("save failed: " + e);
            }
        };
        // The save completes through the listener, so the looper is pumped until onSuccess has
        // run.
        FuzelManager.getInstance().saveFuzel(collage, false, false, listener);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return saved[0];
            }
        });
        // My collages, opened on it as home opens it
        Intent open = new Intent().setClassName(app, MyCollageActivity.class.getName()).putExtra("initial-pos", 0);
        // "initial-pos" 0 makes the pager open on the first collage in the list.
        activity = Robolectric.buildActivity(MyCollageActivity.class, open).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getCurrentCollage stays null until the activity has loaded its collages.
                return activity.getCurrentCollage() != null;
            }
        });
        // and its page drawn
        final ViewGroup pager = (ViewGroup) activity.findViewById(R.id.view_pager);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A page counts as drawn once it exists and its progress bar is no longer visible.
                return pager.getChildCount() > 0
                        && pager.getChildAt(0).findViewById(R.id.progressBar).getVisibility() != View.VISIBLE;
            }
        });
    }

    /**
     * Each call returns the next started intent and removes it from the shadow's queue, so
     * repeated calls never return the same intent twice.
     */
    private Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    private void tapShareOption(int option) {
        // The share menu item shows the sheet; option is the id of a view inside that sheet.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        activity.findViewById(option).performClick();
    }

    @Test
    public void sharesToOtherAppsByEmailAndToTheGallery() throws Exception {
        tapShareOption(R.id.my_collage_share_bottom_more);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream Uri's path names the exported file, which must exist with content.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);

        // By email: a mail chooser carrying the same export
        activity.shareHelper.share(activity.getCurrentCollage(), ShareController.SharePlatform.EMAIL, false,
                new DoneCallback() {
                    public void onSuccess() {
                    }

                    public void onError(Throwable err) {
                        fail(err.toString());
                    }
                });
        // The email share also starts a chooser; the wrapped intent is ACTION_SENDTO with mailto
        // data.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail carries the same file path as the chooser share.
        assertEquals(image.getPath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Save to device must add a row to MediaStore's external images table.
        tapShareOption(R.id.my_collage_share_bottom_save_to_device);
        // Selection argument for the DISPLAY_NAME placeholder: the export's own file name.
        final String[] name = {image.getName()};
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.MediaColumns.MIME_TYPE}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", name, null);
                // moveToFirst is false while no matching row exists; the cursor is closed on every
                // poll.
                boolean found = row.moveToFirst() && "image/jpeg".equals(row.getString(0));
                row.close();
                return found;
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The confirmation toast comes after the row exists and must show the
                // saved-to-gallery string.
                return activity.getString(R.string.my_collages_saved_to_gallery).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void twitterShareSignsInFirstAndReportsACancelledSignIn() throws Exception {
        // Captures the error from the callback so it can be checked after the sign-in result.
        final Throwable[] failure = new Throwable[1];
        // This overload takes no boolean flag, unlike the email call.
        activity.shareHelper.share(activity.getCurrentCollage(), ShareController.SharePlatform.TWITTER,
                new DoneCallback() {
                    public void onSuccess() {
                        fail("shared without signing in");
                    }

                    public void onError(Throwable err) {
                        failure[0] = err;
                    }
                });
        // Sign-in is started before any sharing; the share waits on its result.
        Intent signIn = nextStarted();
        assertEquals(TwitterOAuthActivity.class.getName(), signIn.getComponent().getClassName());
        // The shadow keeps for-result starts in a separate queue, so a non-null entry shows
        // sign-in was started for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);

        // Delivers RESULT_CANCELED with no data for that intent; the share must report it through
        // onError.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // The reported message must equal the cancelled-login string.
        assertEquals(app.getString(R.string.err_user_cancelled_login), failure[0].getMessage());
    }
}
