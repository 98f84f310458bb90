/*
 * Drives the canvas decoration tools under Robolectric for a signed-up user with a seeded store.
 * Each test opens a new two-photo collage in EditCanvasActivity and opens a tool from the bottom
 * bar. It then downloads a free pack from the asset browser's offer page, taps an item, and checks
 * both the view tree and the collage model. The helpers chain together: page swipes the browser's
 * pager and waits for the wanted fragment type, download confirms the dialog and returns the
 * bought page, pick taps a grid cell, and type and apply finish label entry and the fill tool.
 * Waits go through CollageTests.waitFor, which also runs started background services.
 */
package com.zalsavel.fuzel.screens.canvas;

import static com.zalsavel.fuzel.screens.canvas.CollageTests.follow;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.home;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BaseBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BasePackageFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.screens.activities.EditCanvasActivity;
import com.zalsavel.fuzel.screens.activities.MyCollageActivity;
import com.zalsavel.fuzel.screens.fragments.MyCollageItemFragment;
import com.zalsavel.fuzel.ui.DecorLayerView;
import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.StickerView;
import com.zalsavel.fuzel.ui.StyledLabelView;
import com.zalsavel.fuzel.ui.TrashTargetView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CollageTemplate;
import unnamed.ColorBackground;
import unnamed.LabelTextItem;
import unnamed.PatternItem;
import unnamed.ProjectStorage;

/**
 * Decorating a collage on the canvas (J7d-J7g): the sticker, label, frame and fill tools opened
 * from the canvas's bottom bar, a free pack of the seeded store downloaded from its page and one
 * of its items placed; a sticker dragged into the trash; a decorated collage saved and reopened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DecoratingTest {

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void stickerFromADownloadedPackIsPlacedThenDraggedIntoTheTrash() throws Exception {
        EditCanvasActivity canvas = canvas();
        CollageTests.openTool(canvas, R.drawable.ic_edit_stickers);
        // The asserted asset ids follow pack id times 100 plus item position plus one: pack 101 at
        // position 0 gives 10101, and pack 401 at position 2 gives 40103.
        pick(download(canvas, 101), 0);
        DecorLayerView layer = canvas.getFuzelView().getDecorLayerView();
        // The wait needs one child whose entry is set, not just a view, before the model's first
        // object is read.
        waitFor(() -> layer.getChildCount() == 1 && ((StickerView) layer.getChildAt(0)).getEntry() != null);
        assertEquals(10101, ((Sticker) canvas.getCollage().objects.get(0)).assetId);

        // Held and dragged onto the trash that shows while it moves
        View sticker = layer.getChildAt(0);
        // The drag starts from the sticker's centre, taken from its location on screen.
        int[] at = new int[2];
        sticker.getLocationOnScreen(at);
        TrashTargetView trash = ((FuzelContainer) canvas.findViewById(R.id.fuzel_container)).trashView;
        // The trash position is asked for only inside the callback, after the first moves, where
        // the trash is also asserted to be visible.
        drag(canvas, at[0] + sticker.getWidth() / 2f, at[1] + sticker.getHeight() / 2f, () -> {
            assertTrue(trash.isVisibleState());
            int[] bin = new int[2];
            trash.getLocationOnScreen(bin);
            return new float[] {bin[0] + trash.getWidth() / 2f, bin[1] + trash.getHeight() / 2f};
        });
        // Dropping on the trash must remove both the view and the collage's object.
        waitFor(() -> layer.getChildCount() == 0);
        assertTrue(canvas.getCollage().objects.isEmpty());
    }

    @Test
    public void labelFromADownloadedPackIsPlacedWithTheTypedText() throws Exception {
        EditCanvasActivity canvas = canvas();
        CollageTests.openTool(canvas, R.drawable.ic_edit_labels);
        pick(download(canvas, 201), 0);
        // type fills in the label typing screen and presses Done, which must also close the
        // browser. The label view is then the decor layer's only child.
        type(canvas, "Happy birthday");

        DecorLayerView layer = canvas.getFuzelView().getDecorLayerView();
        waitFor(() -> layer.getChildCount() == 1);
        LabelTextItem label = (LabelTextItem) ((StyledLabelView) layer.getChildAt(0)).getData();
        assertEquals("Happy birthday", label.text);
        // The label keeps the typed text and uses the tapped pack item as its background.
        assertEquals(20101, label.background.assetId);
    }

    @Test
    public void frameFromADownloadedPackFramesTheCollage() throws Exception {
        EditCanvasActivity canvas = canvas();
        CollageTests.openTool(canvas, R.drawable.ic_edit_frame);
        pick(download(canvas, 301), 0);
        // The frame is drawn in its own view below the grid, and its width must be positive before
        // the rectangles are measured.
        waitFor(() -> canvas.getCollage().frame != null && canvas.getFuzelView().getFrameBelow().getWidth() > 0);
        // The frame's asset id is kept in backgroundColor (saved as "frameAID")
        assertEquals(30101, canvas.getCollage().frame.backgroundColor);
        // The cells fill the frame's opening (40 px inside its 400 px square): its border shows around them
        Rect frame = new Rect();
        Rect cells = new Rect();
        canvas.getFuzelView().getFrameBelow().getGlobalVisibleRect(frame);
        canvas.getFuzelView().getGridView().getGlobalVisibleRect(cells);
        // The expected border scales 40 of the frame's 400 units to its on-screen width: a frame
        // 720 px wide gives 72 px, and each cell edge must sit that far inside within 2 px.
        float border = frame.width() * 40f / 400;
        assertEquals(frame.left + border, cells.left, 2);
        assertEquals(frame.top + border, cells.top, 2);
        assertEquals(frame.right - border, cells.right, 2);
        assertEquals(frame.bottom - border, cells.bottom, 2);
    }

    @Test
    public void fillTakesAColourThenAPatternOfADownloadedPack() throws Exception {
        EditCanvasActivity canvas = canvas();
        CollageTests.openTool(canvas, R.drawable.ic_edit_fill);
        CollageTemplate collage = canvas.getCollage();
        // The browser's first page is the "Color" package
        BaseBoughtPackageFragment colors = page(canvas, -1, BaseBoughtPackageFragment.class);
        pick(colors, 3);
        // A colour cell's index is its colour
        int colour = colors.adapter.getAssetEntry(3).index;
        waitFor(() -> collage.grid.background instanceof ColorBackground && ((ColorBackground) collage.grid.background).value == colour);
        // A pattern from pack 401 then replaces the colour. Apply must close the browser and keep
        // that pattern.
        pick(download(canvas, 401), 1);
        waitFor(() -> collage.grid.background instanceof PatternItem);
        assertEquals(40102, ((PatternItem) collage.grid.background).getPatternId());
        apply(canvas);
        waitFor(() -> browser(canvas) == null);
        assertEquals(40102, ((PatternItem) collage.grid.background).getPatternId());
    }

    @Test
    public void decoratedCollageIsSavedAndReopenedFromMyCollages() throws Exception {
        EditCanvasActivity canvas = canvas();
        // All four packs are downloaded through the store first, so every page opened below is a
        // bought page and no offer dialog appears.
        for (int pack : new int[] {101, 201, 301, 401}) {
            AssetStoreTest.download(pack);
        }
        CollageTests.openTool(canvas, R.drawable.ic_edit_stickers);
        pick(page(canvas, 101, BaseBoughtPackageFragment.class), 1);
        CollageTests.openTool(canvas, R.drawable.ic_edit_labels);
        pick(page(canvas, 201, BaseBoughtPackageFragment.class), 0);
        type(canvas, "Saved");
        CollageTests.openTool(canvas, R.drawable.ic_edit_frame);
        pick(page(canvas, 301, BaseBoughtPackageFragment.class), 1);
        // The next tool is opened only once the frame pick has closed the browser and set the
        // collage's frame.
        waitFor(() -> browser(canvas) == null && canvas.getCollage().frame != null);
        CollageTests.openTool(canvas, R.drawable.ic_edit_fill);
        pick(page(canvas, 401, BaseBoughtPackageFragment.class), 2);
        apply(canvas);
        // Only the sticker and the label live in the decor layer, while frame and fill sit on the
        // collage itself, hence two children.
        waitFor(() -> browser(canvas) == null && canvas.getFuzelView().getDecorLayerView().getChildCount() == 2);

        // Done saves and goes to My collages; a tap on the collage opens it again in the canvas
        canvas.toolbar.getMenu().performIdentifierAction(R.id.action_edit_done, 0);
        // Done saves and finishes the canvas. MyCollageActivity is then built from the intent the
        // canvas started.
        waitFor(canvas::isFinishing);
        MyCollageActivity mine = follow(canvas, MyCollageActivity.class);
        waitFor(() -> mine.getCurrentCollage() != null);
        CollageTests.click(AppTests.findFragment(mine, MyCollageItemFragment.class).getView().findViewById(R.id.image));
        EditCanvasActivity again = follow(mine, EditCanvasActivity.class);
        waitFor(() -> again.getFuzelView() != null && again.getFuzelView().getDecorLayerView().getChildCount() == 2);

        // The same asserts run on the reopened canvas's collage and on a fresh load from storage,
        // so both the saved file and the reopening path are checked.
        for (CollageTemplate saved : new CollageTemplate[] {again.getCollage(),
                ProjectStorage.loadProject(canvas.getCollage().fuzelId)}) {
            assertEquals(2, saved.objects.size());
            assertEquals(10102, ((Sticker) saved.objects.get(0)).assetId);
            assertEquals("Saved", ((LabelTextItem) saved.objects.get(1)).text);
            assertEquals(30102, saved.frame.backgroundColor);
            assertEquals(40103, ((PatternItem) saved.grid.background).getPatternId());
        }
    }

    // ---------- helpers ----------

    /** The canvas of a new collage, as the template picker opens it, for a signed-in user. */
    private static EditCanvasActivity canvas() throws Exception {
        // Sign-up comes before the store load and home, so the seeded store belongs to a signed-in
        // user before any tool opens.
        AppTests.signUp();
        AssetStoreTest.loadStore(401);
        home();
        return CollageTests.editCanvas(Color.BLUE, Color.GREEN);
    }

    private static BaseAssetBrowserDataFragment browser(EditCanvasActivity canvas) {
        return (BaseAssetBrowserDataFragment) canvas.getSupportFragmentManager().findFragmentByTag("asset-browser");
    }

    /** The browser's page of the package, swiped to and shown. */
    private static <T extends BasePackageFragment> T page(EditCanvasActivity canvas, int packageId, Class<T> type)
            throws Exception {
        BaseAssetBrowserDataFragment browser = browser(canvas);
        waitFor(() -> browser.pagerAdapter != null);
        // The loop does not stop on a match, so the last page with that id is shown. With no
        // match, the wait below runs until CollageTests.waitFor's 60 s limit.
        for (int i = 0; i < browser.pagerAdapter.getCount(); i++) {
            if (browser.pagerAdapter.getPackageAt(i).getPackageId() == packageId) {
                browser.mViewPager.setCurrentItem(i, false);
            }
        }
        // A one-element array lets the lambda hand out the fragment it found. The page counts as
        // shown only when it is the current item, of the wanted type, resumed and with a view.
        Fragment[] shown = new Fragment[1];
        waitFor(() -> {
            int i = browser.mViewPager.getCurrentItem();
            shown[0] = browser.pagerAdapter.getFragmentAt(i);
            return browser.pagerAdapter.getPackageAt(i).getPackageId() == packageId && type.isInstance(shown[0])
                    && shown[0].isResumed() && shown[0].getView() != null;
        });
        return type.cast(shown[0]);
    }

    /** The free pack downloaded from its page (download, then yes); its page of items once downloaded. */
    private static BaseBoughtPackageFragment download(EditCanvasActivity canvas, int packageId) throws Exception {
        BaseUnboughtPackageFragment offer = page(canvas, packageId, BaseUnboughtPackageFragment.class);
        // The tap goes to the hoverlay view inside the purchase button. idle lets the confirmation
        // dialog appear before its positive button is clicked.
        offer.getView().findViewById(R.id.btn_purchase).findViewById(R.id.hoverlay).performClick();
        AppTests.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the download, the same package's page must turn into a bought page, and page waits
        // for that.
        return page(canvas, packageId, BaseBoughtPackageFragment.class);
    }

    /** The page's item at the position, tapped once its preview is in the grid. */
    private static void pick(BaseBoughtPackageFragment page, int position) throws Exception {
        // Grid cells are bound asynchronously, so the tap on the cell's image waits until its
        // holder exists.
        waitFor(() -> page.gridView.findViewHolderForAdapterPosition(position) != null);
        page.gridView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        AppTests.idle();
    }

    /** The text typed into the label typing screen, then the keyboard's Done. */
    private static void type(EditCanvasActivity canvas, String text) throws Exception {
        // The tag must match exactly, spelling included, or the wait runs until timeout.
        waitFor(() -> canvas.getSupportFragmentManager().findFragmentByTag("label-typing-fragmet") != null);
        Fragment typing = canvas.getSupportFragmentManager().findFragmentByTag("label-typing-fragmet");
        EditText edit = (EditText) typing.getView().findViewById(R.id.edit_text);
        edit.setText(text);
        // A few frames run between setting the text and Done, so work posted by the text change
        // runs first.
        CollageTests.run(5);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> canvas.getSupportFragmentManager().findFragmentByTag("label-typing-fragmet") == null
                && browser(canvas) == null);
    }

    /** The browser's Apply, in the canvas's toolbar. */
    private static void apply(EditCanvasActivity canvas) {
        // Apply is reached by id through the toolbar menu, and idle then runs the work it posts.
        canvas.toolbar.getMenu().performIdentifierAction(R.id.action_apply, 0);
        AppTests.idle();
    }

    /**
     * A finger put down at (x, y) on the screen, moved past the touch slop, then to the point
     * {@code to} gives, and lifted there.
     */
    private static void drag(Activity activity, float x, float y, Callable<float[]> to) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Every event shares the same down time, so together they form one gesture. The finger
        // goes down at (x, y) and makes five 10 px moves downward to y + 50, past the touch slop.
        // Then 30 frames run before the target is asked for.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + 10 * i, 0));
            AppTests.step();
        }
        CollageTests.run(30);
        float[] target = to.call();
        // Ten evenly spaced moves go from (x, y + 50) to the target. At i = 5 the finger is
        // halfway, so from y + 50 = 150 toward a target y of 550 it is at 350.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (target[0] - x) * i / 10, y + 50 + (target[1] - y - 50) * i / 10, 0));
            AppTests.step();
        }
        // More frames run before the lift, and ACTION_UP at the target ends the drag there.
        CollageTests.run(30);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, target[0], target[1], 0));
        AppTests.step();
    }
}
