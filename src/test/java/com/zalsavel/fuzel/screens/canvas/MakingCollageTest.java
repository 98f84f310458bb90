/*
 * Drives the collage-making flow end to end under Robolectric, with native graphics on a 360x640dp
 * xhdpi screen: photos are picked from home, then the template picker, the canvas and its tools,
 * My collages and export follow. Each step follows the activity started by the one before and
 * polls UI state through waitFor before asserting. The static helpers below find views (picker
 * pages, layout cells, aspect ratio pages, nested RecyclerViews), send taps and judge bitmaps by
 * sampling pixels against expected colours within a tolerance. The first test replaces the static
 * FilterHolder.filter, and tearDown restores it from the value captured when the instance was
 * built.
 */
package com.zalsavel.fuzel.screens.canvas;

import static com.zalsavel.fuzel.app.AppTests.next;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.click;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.follow;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.fragment;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.home;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.pickPhotos;
import static com.zalsavel.fuzel.screens.canvas.CollageTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.GalleryStore;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;
import com.zalsavel.fuzel.screens.activities.EditCanvasActivity;
import com.zalsavel.fuzel.screens.activities.MyCollageActivity;
import com.zalsavel.fuzel.screens.activities.PropackActivity;
import com.zalsavel.fuzel.screens.activities.TemplatePickerActivity;
import com.zalsavel.fuzel.screens.fragments.PresetDetailFragment;
import com.zalsavel.fuzel.screens.fragments.TemplateDetailFragment;
import com.zalsavel.fuzel.screens.fragments.TemplatePickerFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.AspectRatioFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.CanvasEffectsToolFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.CanvasLayoutToolFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.EditCanvasFragment;
import com.zalsavel.fuzel.ui.GestureController;
import com.zalsavel.fuzel.ui.GridView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AspectRatio;
import unnamed.BitmapFilterAdapter;
import unnamed.CacheDirectories;
import unnamed.CollageTemplate;
import unnamed.FilterHolder;
import unnamed.FilterItemViewHolder;
import unnamed.FilterThumbnailAdapter;
import unnamed.ImageFilter;
import unnamed.Mold;
import unnamed.PhotoFilter;
import unnamed.ProjectStorage;

/** Making a collage (J6-J8, J10) from home: template picker, canvas and its tools, save, My collages, export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MakingCollageTest {
    /**
     * Captured when the test instance is constructed, before any test body replaces the static
     * filter. JUnit builds a new instance for each test method, so each test restores the filter
     * that was present when it started.
     */
    private final ImageFilter gpuFilter = FilterHolder.filter;

    @After
    public void tearDown() {
        // Restored before the shared teardown, because the static filter outlives this instance
        // and a replacement would otherwise carry into later tests.
        FilterHolder.filter = gpuFilter;
        AppTests.tearDown();
    }

    @Test
    public void userMakesEditsSavesReopensAndExportsACollage() throws Exception {
        // The three solid colours let each cell of a three-cell layout be told apart by colour in
        // the previews, thumbnails and exported image.
        TemplatePickerActivity picker = follow(pickPhotos(home(), Color.RED, Color.GREEN, Color.BLUE),
                TemplatePickerActivity.class);

        // The premium pack's layout without the purchase goes to the Pro Pack offer
        click(cell(page(picker, 0), 0));
        // Tapping the first layout of pack 0 is expected to start PropackActivity rather than the
        // canvas.
        next(picker, PropackActivity.class);

        // A layout of the free "simple" pack, previewed with the picked photos in its cells,
        // opens the canvas
        ViewPager packs = (ViewPager) fragment(picker, TemplatePickerFragment.class).getView().findViewById(R.id.view_pager);
        packs.setCurrentItem(1);
        NABImageView preview = (NABImageView) cell(page(picker, 1), 0);
        // The preview's bitmap arrives asynchronously, and getEntry stays null until it does.
        waitFor(() -> preview.getEntry() != null);
        Bitmap shown = preview.getEntry().bitmap;
        // The sample points place red at top centre, green at bottom left and blue at bottom
        // right. For a 200x200 preview they are (100,50), (50,150) and (150,150), so this layout
        // has one cell above two.
        assertShows(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));
        assertShows(Color.GREEN, shown.getPixel(shown.getWidth() / 4, shown.getHeight() * 3 / 4));
        assertShows(Color.BLUE, shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() * 3 / 4));
        click(preview);
        EditCanvasActivity canvas = follow(picker, EditCanvasActivity.class);
        final CollageTemplate collage = canvas.getCollage();
        // The canvas builds its molds after opening, one for each picked photo.
        waitFor(() -> canvas.getFuzelView().getGridView().getMoldCount() == 3);
        // The bottom bar's list is found by a depth-first search. Adapter position 0 is the layout
        // tool and position 1 is the effects tool, as used below.
        RecyclerView tools = recycler(canvas.findViewById(R.id.bottom_bar));

        // Layout tool: spacing by the vertical drag, then the 16:9 aspect ratio
        click(tools.findViewHolderForAdapterPosition(0).itemView);
        CanvasLayoutToolFragment layout = fragment(canvas, CanvasLayoutToolFragment.class);
        click(layout.getView().findViewById(R.id.btn_spacing));
        // The fragment's listener methods are called directly in place of a drag. The value 12
        // reappears later as the saved grid's innerBorderWidth.
        layout.onValueSelected(GestureController.ScrollMode.VERTICAL, 12);
        layout.onModeSelected(GestureController.ScrollMode.VERTICAL);
        click(layout.getView().findViewById(R.id.btn_aspect_ratio));
        ViewPager ratios = (ViewPager) fragment(canvas, AspectRatioFragment.class).getView().findViewById(R.id.view_pager);
        waitFor(() -> ratios.getAdapter() != null);
        // Setting the page without smooth scrolling brings the page into place at once. ViewPager
        // keeps only the pages around the current item as children, so ratioPage searches them by
        // tag instead of by index.
        ratios.setCurrentItem(6, false);
        waitFor(() -> ratioPage(ratios, AspectRatio.LANDSCAPE_16_9) != null);
        click(ratioPage(ratios, AspectRatio.LANDSCAPE_16_9));
        assertEquals(AspectRatio.LANDSCAPE_16_9, collage.aspectRatio);
        assertEquals("16:9", ((android.widget.TextView) layout.getView().findViewById(R.id.btn_aspect_ratio_text)).getText().toString());
        canvas.toolbar.getMenu().performIdentifierAction(R.id.action_layout_edit_done, 0);
        CollageTests.run(100);
        waitFor(() -> !layout.isAdded());

        // A cell's photo moved by the gesture's end (the mold reports its new placement)
        Mold first = collage.grid.cells.get(0);
        // Passes the placement values 40 and 30, the photo's own width and height, and a final 0
        // to the presenter. The saved project is later checked to carry the same centerX as this
        // in-memory photo.
        canvas.getPresenter().onMoldTransformed(first.moldId, 40, 30, first.photo.width, first.photo.height, 0);

        // Effects tool: Sepia for every photo. GPUImage needs OpenGL ES, which Robolectric lacks:
        // the filter's drawing is left out, the choice is followed to the photos
        FilterHolder.filter = (bitmap, settings) -> bitmap.copy(bitmap.getConfig(), true);
        click(tools.findViewHolderForAdapterPosition(1).itemView);
        CanvasEffectsToolFragment effects = fragment(canvas, CanvasEffectsToolFragment.class);
        RecyclerView filters = effects.mBottomBar.mFilterPicker;
        // Position 2 of this list is the entry that yields "Sepia". In the single-cell list used
        // after the tap, position 1 yields "Mono".
        waitFor(() -> filters.findViewHolderForAdapterPosition(2) != null);
        // With no cell selected, each entry shows the whole collage under its filter
        waitFor(() -> thumbnailsShow(filters, Color.RED, Color.GREEN, Color.BLUE));
        click(filters.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.filter_card_view));
        waitFor(() -> filterOfAll(collage, "Sepia"));
        // (a cell takes no tap while its photo reloads)
        GridView grid = canvas.getFuzelView().getGridView();
        // All three molds must be back in state 0 before the tap below can select a cell.
        waitFor(() -> grid.getMold(0).getState() == 0 && grid.getMold(1).getState() == 0 && grid.getMold(2).getState() == 0);

        // A tap selects the second cell: the picker shows its photo, and Mono goes onto that cell only
        Mold second = collage.grid.cells.get(1);
        View cell = grid.getMold(second.moldId);
        int[] at = new int[2];
        cell.getLocationOnScreen(at);
        // The tap goes to the window's decor view so it passes through normal touch dispatch down
        // to the grid. For example, a cell whose top-left is at (20,300) and whose size is 160x200
        // is tapped at (100,400).
        tap(canvas.getWindow().getDecorView(), at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f);
        // Selecting a cell is shown by the picker switching to a BitmapFilterAdapter.
        waitFor(() -> filters.getAdapter() instanceof BitmapFilterAdapter && filters.findViewHolderForAdapterPosition(1) != null);
        click(filters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.filter_card_view));
        waitFor(() -> "Mono".equals(second.photo.getEditState().filterName));
        // The first cell keeps Sepia, which shows that Mono applied only to the selected cell.
        assertEquals("Sepia", first.photo.getEditState().filterName);
        canvas.toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        CollageTests.run(100);
        waitFor(() -> !effects.isAdded());

        // Opened again, the cells' filters differing: their mix ("Custom"), then every filter to Aqua
        click(tools.findViewHolderForAdapterPosition(1).itemView);
        // Done removed the earlier fragment, so the wait is for a different instance under the
        // same tag; the old reference would point at a detached fragment.
        waitFor(() -> canvas.getSupportFragmentManager().findFragmentByTag("CanvasEffectsToolFragment") != effects);
        CanvasEffectsToolFragment mixedTool = (CanvasEffectsToolFragment) canvas.getSupportFragmentManager().findFragmentByTag("CanvasEffectsToolFragment");
        RecyclerView mixed = mixedTool.mBottomBar.mFilterPicker;
        waitFor(() -> mixed.getAdapter() instanceof FilterThumbnailAdapter);
        // After scrolling, the final adapter position is expected to hold the "Aqua" entry.
        int last = mixed.getAdapter().getItemCount() - 1;
        mixed.scrollToPosition(last);
        waitFor(() -> mixed.findViewHolderForAdapterPosition(last) != null);
        assertEquals("Aqua", ((FilterItemViewHolder) mixed.findViewHolderForAdapterPosition(last)).labelView.getText().toString());
        // With the cells' filters differing, the list is a FilterThumbnailAdapter, and each
        // visible thumbnail must still show all three colours.
        waitFor(() -> thumbnailsShow(mixed, Color.RED, Color.GREEN, Color.BLUE));
        canvas.toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        CollageTests.run(100);
        waitFor(() -> !mixedTool.isAdded());

        // Done saves and goes to My collages, on this collage with its thumbnail, also while an
        // autosave (its handler's message 10) is still writing
        Handler autosave = ReflectionHelpers.getField(fragment(canvas, EditCanvasFragment.class), "saveHandler");
        autosave.sendEmptyMessage(10);
        AppTests.idle();
        canvas.toolbar.getMenu().performIdentifierAction(R.id.action_edit_done, 0);
        // Finishing the canvas comes first; follow then picks up the activity it started.
        waitFor(() -> canvas.isFinishing());
        MyCollageActivity mine = follow(canvas, MyCollageActivity.class);
        waitFor(() -> mine.getCurrentCollage() != null);
        assertEquals(collage.fuzelId, mine.getCurrentCollage().fuzelId);
        // The thumbnail file for this collage's id must exist on disk.
        assertTrue(ProjectStorage.getThumbnailFile(collage).exists());

        // Saved with the changes
        CollageTemplate saved = ProjectStorage.loadProject(collage.fuzelId);
        assertEquals(AspectRatio.LANDSCAPE_16_9, saved.aspectRatio);
        // The 12 given to the spacing listener comes back as the grid's inner border width.
        assertEquals(12f, saved.grid.innerBorderWidth, 0f);
        assertEquals("Mono", saved.getCellById(second.moldId).photo.getEditState().filterName);
        assertEquals("Sepia", saved.getCellById(first.moldId).photo.getEditState().filterName);
        assertEquals(first.photo.centerX, saved.getCellById(first.moldId).photo.centerX, 0.01);

        // A tap on the collage opens it again in the canvas, with those changes
        Fragment page = AppTests.findFragment(mine, com.zalsavel.fuzel.screens.fragments.MyCollageItemFragment.class);
        click(page.getView().findViewById(R.id.image));
        EditCanvasActivity again = follow(mine, EditCanvasActivity.class);
        assertEquals(AspectRatio.LANDSCAPE_16_9, again.getCollage().aspectRatio);
        assertEquals("Mono", again.getCollage().getCellById(second.moldId).photo.getEditState().filterName);
        // getFuzelView may be null until the reopened canvas has built its view.
        waitFor(() -> again.getFuzelView() != null && again.getFuzelView().getGridView().getMoldCount() == 3);

        // Save to device: the exported image in DCIM/Fuzel, without watermark, in the gallery
        mine.onOptionsItemSelected(mine.toolbar.getMenu().findItem(R.id.action_share));
        click(mine.findViewById(R.id.my_collage_share_bottom_save_to_device));
        // The export is named after the collage id: an id "abc" gives "abc.jpg", and the "_wm"
        // variant checked at the end would be "abc_wm.jpg".
        File exported = new File(CacheDirectories.getDcimFuzelDir(), collage.fuzelId + ".jpg");
        // The wait ends only when the file has bytes and MediaStore has a row with that display
        // name.
        waitFor(() -> exported.length() > 0 && galleryHas(exported.getName()));
        Bitmap image = BitmapFactory.decodeFile(exported.getPath());
        // The same three sample points as the preview confirm that the exported image keeps the
        // cell arrangement after the 16:9 change.
        assertShows(Color.RED, image.getPixel(image.getWidth() / 2, image.getHeight() / 4));
        assertShows(Color.GREEN, image.getPixel(image.getWidth() / 4, image.getHeight() * 3 / 4));
        assertShows(Color.BLUE, image.getPixel(image.getWidth() * 3 / 4, image.getHeight() * 3 / 4));
        assertFalse(new File(CacheDirectories.getDcimFuzelDir(), collage.fuzelId + "_wm.jpg").exists());
    }

    @Test
    public void backFromTheCanvasReopensThePickerOnThePackOfTheCollage() throws Exception {
        TemplatePickerActivity picker = follow(pickPhotos(home(), Color.RED, Color.GREEN), TemplatePickerActivity.class);
        ViewPager packs = (ViewPager) fragment(picker, TemplatePickerFragment.class).getView().findViewById(R.id.view_pager);
        packs.setCurrentItem(1);
        click(cell(page(picker, 1), 0));
        // next returns the intent the picker started. The canvas is started by hand from that
        // intent so the result can be delivered back for the same request.
        android.content.Intent toCanvas = next(picker, EditCanvasActivity.class);
        EditCanvasActivity canvas = CollageTests.start(EditCanvasActivity.class, toCanvas);
        // The picker is paused and stopped as if covered. Switching it to pack 0 afterwards means
        // a return to pack 1 can only come from the result.
        AppTests.controller(picker).pause().stop();
        packs.setCurrentItem(0);

        // Back hands the collage to the picker, which comes back on its pack ("simple", the second)
        canvas.onBackPressed();
        assertTrue(canvas.isFinishing());
        CollageTemplate collage = (CollageTemplate) org.robolectric.Shadows.shadowOf(canvas).getResultIntent()
                .getSerializableExtra("fuzel");
        // styleId 1 matches the pack's position in the picker's pager.
        assertEquals(1, collage.styleId);
        // The canvas's own result intent is handed to the picker with RESULT_CANCELED before the
        // picker starts and resumes again.
        org.robolectric.Shadows.shadowOf(picker).receiveResult(toCanvas, android.app.Activity.RESULT_CANCELED,
                org.robolectric.Shadows.shadowOf(canvas).getResultIntent());
        AppTests.controller(picker).start().resume();
        // The pager is looked up again after the restart rather than reusing the earlier
        // reference.
        ViewPager reopened = (ViewPager) fragment(picker, TemplatePickerFragment.class).getView().findViewById(R.id.view_pager);
        waitFor(() -> reopened.getCurrentItem() == 1);
    }

    @Test
    public void presetsDrawEveryPreviewWithThePhotosOverAnOpaqueScreen() throws Exception {
        // Four colours are used, and each preview must show at least one of them.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        TemplatePickerActivity picker = follow(pickPhotos(home(), colors), TemplatePickerActivity.class);
        ViewPager packs = (ViewPager) fragment(picker, TemplatePickerFragment.class).getView().findViewById(R.id.view_pager);
        // Blocks until pack 0's page is laid out before switching packs.
        page(picker, 0);
        // The free "simple" pack, with a screenful of presets
        packs.setCurrentItem(1);
        picker.toolbar.getMenu().performIdentifierAction(R.id.action_view_presets, 0);
        View screen = fragment(picker, PresetDetailFragment.class).getView();
        assertNotNull(screen.getBackground());
        // The preset screen must have an opaque background, so nothing beneath it shows through.
        assertEquals(PixelFormat.OPAQUE, screen.getBackground().getOpacity());
        RecyclerView presets = (RecyclerView) screen.findViewById(R.id.recycler_view);
        waitFor(() -> previewsShow(presets, colors));
        // Away to the last presets and back to the first
        int last = presets.getAdapter().getItemCount() - 1;
        presets.scrollToPosition(last);
        // Waits until the last row is bound after scrolling, so previews are checked on the far
        // end of the list.
        cell(presets, last);
        waitFor(() -> previewsShow(presets, colors));
        presets.scrollToPosition(0);
        cell(presets, 0);
        waitFor(() -> previewsShow(presets, colors));
    }

    /**
     * Compares each channel within 40 and ignores alpha. Pixel f01010 passes for red, with
     * differences of 15, 16 and 16, and the message shows both values in hex.
     */
    static void assertShows(int color, int pixel) {
        String message = Integer.toHexString(color) + " != " + Integer.toHexString(pixel);
        assertEquals(message, Color.red(color), Color.red(pixel), 40);
        assertEquals(message, Color.green(color), Color.green(pixel), 40);
        assertEquals(message, Color.blue(color), Color.blue(pixel), 40);
    }

    /** Every preview on screen is drawn, with one of the colours in it. */
    static boolean previewsShow(RecyclerView list, int... colors) {
        // Only attached children are checked, so only rows on screen count. One preview without a
        // bitmap, or with none of the colours, fails the whole check.
        for (int i = 0; i < list.getChildCount(); i++) {
            NABImageView preview = (NABImageView) list.getChildAt(i).findViewById(R.id.image);
            if (preview.getEntry() == null || !showsOneOf(preview.getEntry().bitmap, colors)) {
                return false;
            }
        }
        // An empty list returns false, so a list that is not laid out yet does not pass by
        // default.
        return list.getChildCount() > 0;
    }

    /** Every filter entry on screen has its thumbnail, with each of the colours in it. */
    static boolean thumbnailsShow(RecyclerView filters, int... colors) {
        // Unlike previewsShow, each colour is tested alone, so every thumbnail must contain all of
        // them.
        for (int i = 0; i < filters.getChildCount(); i++) {
            NABImageView thumbnail = (NABImageView) filters.getChildAt(i).findViewById(R.id.filter_item_imageview);
            if (thumbnail.getEntry() == null) {
                return false;
            }
            for (int color : colors) {
                if (!showsOneOf(thumbnail.getEntry().bitmap, color)) {
                    return false;
                }
            }
        }
        return filters.getChildCount() > 0;
    }

    /**
     * Samples every 8th pixel on both axes and matches when the summed channel difference is under
     * 60. Pixel (250,20,20) against red gives 5+20+20=45, a match, while (230,30,30) gives 85, no
     * match. A 100x100 bitmap yields 13x13 samples, so a colour area narrower than 8 pixels can be
     * missed.
     */
    static boolean showsOneOf(Bitmap shown, int... colors) {
        for (int x = 0; x < shown.getWidth(); x += 8) {
            for (int y = 0; y < shown.getHeight(); y += 8) {
                int pixel = shown.getPixel(x, y);
                for (int color : colors) {
                    if (Math.abs(Color.red(color) - Color.red(pixel)) + Math.abs(Color.green(color) - Color.green(pixel))
                            + Math.abs(Color.blue(color) - Color.blue(pixel)) < 60) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A mold with no edit state, or with another filter name, returns false. A grid with no cells
     * returns true.
     */
    static boolean filterOfAll(CollageTemplate collage, String name) {
        for (Mold mold : collage.grid.cells) {
            PhotoFilter state = mold.photo.getEditState();
            if (state == null || !name.equals(state.filterName)) {
                return false;
            }
        }
        return true;
    }

    /** The gallery has the image under the name, with its bytes. */
    static boolean galleryHas(String name) {
        // Asks only for _id, filtered by display name. try-with-resources skips closing when the
        // query returns null.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            // Beyond the row existing, the file GalleryStore gives for that id must be non-empty.
            return rows != null && rows.moveToFirst() && GalleryStore.fileOf(rows.getLong(0)).length() > 0;
        }
    }

    /** The layouts of the template picker's pack at the position, once its page is laid out. */
    static RecyclerView page(TemplatePickerActivity picker, int position) throws Exception {
        // A one-element array carries the result out of the lambda, which can capture only
        // effectively final locals.
        final RecyclerView[] found = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TemplateDetailFragment && fragment.getView() != null
                        && fragment.getArguments().getInt("position") == position) {
                    found[0] = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static View cell(RecyclerView list, int position) throws Exception {
        // Waits for the row at that position to be bound, then returns its R.id.image view.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image);
    }

    static View ratioPage(ViewPager pager, AspectRatio ratio) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages carry a FuzelThumbnail tag whose source holds the aspect ratio. A page that is
            // not currently a child yields null.
            Object item = pager.getChildAt(i).getTag();
            if (item instanceof FuzelThumbnail && ((FuzelThumbnail) item).getSource().aspectRatio.equals(ratio)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger put down at (x, y) of the window and lifted there. */
    public static void tap(View root, float x, float y) {
        // Both events share one down time and one point with no move between them, so they form a
        // tap rather than a drag.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        AppTests.step();
    }

    static RecyclerView recycler(View view) {
        // Searches depth-first and returns the first RecyclerView in pre-order, or null if none
        // exists. A view that is not a ViewGroup ends the loop at once.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
