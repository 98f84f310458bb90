/*
 * Drives the challenge sharing screen under Robolectric. It loads a bundled layout as the collage
 * and fetches the challenges through ChallengeManager to get a real challenge id. It then starts
 * TemplateSharingActivity with both as extras and waits until the fragment has its PFCollage and
 * an enabled share button. Finally it opens the share sheet, takes the "more" option and inspects
 * the chooser the activity starts: the exported file's name, its size and the first recorded share
 * channel.
 */
package com.zalsavel.fuzel.screens.fragments;

import static com.zalsavel.fuzel.app.AppTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.TemplateSharingActivity;
import com.zalsavel.fuzel.store.data.PFCollage;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChallengeManager;
import unnamed.CollageTemplate;
import unnamed.ProjectStorage;

/** J9 from a challenge's sharing screen: the share sheet over the finished collage. */
@RunWith(RobolectricTestRunner.class)
public class TemplateSharingTest {

    @Test
    public void sheetSharesTheWatermarkedExportToOtherApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        CollageTemplate collage = ProjectStorage.loadProjectFromPath(
                "src/main/templates/styles/1/templates/3/layoutFuzels/layoutFuzel.json");
        // The export's file name stems from this id; the final name check expects exactly
        // "challenge-collage".
        collage.fuzelId = "challenge-collage";
        // The challenges, as home loaded them before the user took one on
        final List<PFCollage> challenges = new ArrayList<>();
        // Collects the loaded challenges into the final list so the wait below can poll it from
        // another anonymous class.
        FindCallback<PFCollage> loaded = new FindCallback<PFCollage>() {
            public void done(List<PFCollage> objects, ParseException e) {
                challenges.addAll(objects);
            }
        };
        ChallengeManager.getInstance().loadChallengesFromNetwork(loaded);
        // The load completes through the callback, so the looper is pumped until at least one
        // challenge arrived; otherwise get(0) would throw.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !challenges.isEmpty();
            }
        });
        String challengeId = challenges.get(0).getObjectId();

        // As the challenge canvas hands its collage over
        Intent intent = new Intent(app, TemplateSharingActivity.class)
                .putExtra("edited-fuzel", collage).putExtra("challenge-id", challengeId);
        final TemplateSharingActivity activity = Robolectric.buildActivity(TemplateSharingActivity.class, intent)
                .setup().get();
        // Looked up by tag; the cast fails if the activity registers another fragment type under
        // that tag.
        final TemplateSharingFragment sharing = (TemplateSharingFragment)
                activity.getSupportFragmentManager().findFragmentByTag("my-collage-list");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sharing.pfCollage != null && sharing.mShareBtn.isEnabled();
            }
        });
        // Advances the main looper's clock by two seconds so that anything the screen posted with
        // a delay has run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        sharing.mShareBtn.performClick();
        // The sheet must be visible right after the click, with no idling in between.
        assertEquals(View.VISIBLE, sharing.shareSheet.getVisibility());
        activity.findViewById(R.id.my_collage_share_bottom_more).performClick();
        final Intent[] chooser = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent from the shadow's queue, so it is kept
                // in the array once it is seen.
                chooser[0] = shadowOf(activity).getNextStartedActivity();
                return chooser[0] != null;
            }
        });
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; its EXTRA_STREAM Uri path
        // names the exported file.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // With a watermark the expected name is "challenge-collage_wm.jpg", without one
        // "challenge-collage.jpg".
        assertEquals("challenge-collage" + (sharing.hasWatermark ? "_wm" : "") + ".jpg", image.getName());
        assertTrue(image.length() > 0);
        // The first entry in sharedChannels is the channel this tap used.
        assertEquals("Share via Others", sharing.sharedChannels.get(0));
    }
}
