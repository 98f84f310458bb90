/*
 * Saves a collage to storage, opens it from home's list in the collage pager screen, duplicates it
 * from the toolbar menu, and then deletes the duplicate, first cancelling and then confirming.
 * Each step waits on the pager's page count and the screen's current collage, since saving,
 * duplicating and deleting finish asynchronously. ProjectStorage is checked alongside what the
 * screen shows.
 */
package com.zalsavel.fuzel.screens.canvas;

import static com.zalsavel.fuzel.screens.canvas.CollageTests.follow;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.screens.activities.MyCollageActivity;
import com.zalsavel.fuzel.screens.fragments.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CollageTemplate;
import unnamed.FuzelManager;
import unnamed.ProjectStorage;

/** My collages (J10): a saved collage duplicated, then the copy deleted, as the screen's menu does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCollagesTest {
    /**
     * An array lets both the listener and waitFor's lambda set and read the flag. Failure sets it
     * too, so the wait ends either way, and the fuzelId comparison after opening catches a failed
     * save.
     */
    private final boolean[] saved = new boolean[1];
    private final FuzelManager.SaveListener saveListener = new FuzelManager.SaveListener() {
        @Override
        public void onSuccess() {
            saved[0] = true;
        }

        @Override
        public void onFailure(Throwable e) {
            saved[0] = true;
        }
    };

    /** The pages the screen shows. */
    private static int pages(MyCollageActivity screen) {
        // Counted from the pager's adapter; every call comes after the wait for a current collage.
        return ((ViewPager) screen.findViewById(R.id.view_pager)).getAdapter().getCount();
    }

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void duplicatesTheShownCollageAndDeletesTheCopyAfterConfirming() throws Exception {
        MainActivity home = CollageTests.home();
        CollageTemplate collage = CollageTests.collage(Color.RED, Color.GREEN);
        FuzelManager.saveFuzel(collage, true, false, saveListener);
        waitFor(() -> saved[0]);

        // As home's list opens it on the tapped collage
        CollageTests.fragment(home, HomeFragment.class).openCollage(0, null, false);
        MyCollageActivity mine = follow(home, MyCollageActivity.class);
        // The screen loads its collage after starting, so ids are compared only once
        // getCurrentCollage is non-null.
        waitFor(() -> mine.getCurrentCollage() != null);
        assertEquals(collage.fuzelId, mine.getCurrentCollage().fuzelId);

        // Calls the handler directly with the real menu item, as a toolbar tap would.
        mine.onOptionsItemSelected(mine.toolbar.getMenu().findItem(R.id.action_duplicate));
        // Two pages alone could appear before the screen moves to the copy; the id check makes
        // sure the copy is the page shown.
        waitFor(() -> pages(mine) == 2 && !collage.fuzelId.equals(mine.getCurrentCollage().fuzelId));
        final CollageTemplate copy = mine.getCurrentCollage();
        assertTrue(ProjectStorage.projectExists(copy.fuzelId));
        assertEquals(collage.grid.cells.size(), ProjectStorage.loadProject(copy.fuzelId).grid.cells.size());

        // Deleting asks first; Cancel keeps it
        mine.onOptionsItemSelected(mine.toolbar.getMenu().findItem(R.id.action_delete));
        // Lets the confirmation dialog show before it is fetched.
        AppTests.step();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTests.step();
        assertEquals(2, pages(mine));
        mine.onOptionsItemSelected(mine.toolbar.getMenu().findItem(R.id.action_delete));
        AppTests.step();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on both the page count and storage, so neither one finishing first ends the wait
        // early.
        waitFor(() -> pages(mine) == 1 && !ProjectStorage.projectExists(copy.fuzelId));
        assertTrue(ProjectStorage.projectExists(collage.fuzelId));
        assertEquals(collage.fuzelId, mine.getCurrentCollage().fuzelId);
        assertNotEquals(copy.fuzelId, mine.getCurrentCollage().fuzelId);
    }
}
