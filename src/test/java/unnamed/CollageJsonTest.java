/*
 * Builds a collage from the bundled three-cell layout with 400x300 photos, changes it, saves it
 * through ProjectStorage and checks the loaded collage field by field. Each test saves first and
 * then loads by the collage's fuzelId, so the load depends on the save having succeeded. Two tests
 * also pass the loaded collage through duplicateProject and load the copy by its new id. The
 * collage() builder and LAYOUT are shared with the render and geometry tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A collage saved as the app saves it (fuzel.json) and read back as the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class CollageJsonTest {
    /** A bundled layout: one wide cell on top, two below. */
    static final String LAYOUT = "src/main/templates/styles/1/templates/3/layoutFuzels/layoutFuzel.json";

    /** The bundled layout with photos 400x300 in its cells, as the template picker fills it. */
    static CollageTemplate collage() {
        // The layout's cell count sets how many photos the loop makes; for this layout that is
        // three, as the count check after loading confirms.
        CollageTemplate collage = TemplateLoader.loadConfig(LAYOUT);
        List<PhotoItem> photos = new ArrayList<>();
        for (int i = 0; i < collage.getCellCount(); i++) {
            // Each cell gets its own path, so the per-cell name check after loading can tell the
            // photos apart.
            LocalPhoto photo = new LocalPhoto("/sdcard/DCIM/photo_" + i + ".jpg");
            // Every photo gets a 4:3 original size before assignPhotos places the photos in the
            // cells.
            photo.setOriginalSize(new SizeF(400, 300));
            photos.add(photo);
        }
        collage.grid.assignPhotos(photos);
        return collage;
    }

    @Test
    public void savedCollageReadsBackWithGridPhotosDecorFrameAndFill() throws Exception {
        CollageTemplate collage = collage();
        // The square 300x300 becomes 16:9 at the same area: 400x225, both 90000, which is the size
        // checked after loading.
        collage.changeAspectRatio(AspectRatio.SQUARE, AspectRatio.LANDSCAPE_16_9);
        // Inner border 6, outer border 10, corner rounding 25 and outer roundness 40; the loaded
        // grid holds the last one as the fraction 0.4, and the corner ratio is compared against
        // the saved collage's own.
        ProjectStorage.setAdjustments(collage, 6, 10, 25, 40);
        Mold first = collage.grid.cells.get(0);
        // Only the first cell gets an edit state and a nonzero rotation, so the second cell's edit
        // state must load back as null, while the loop checks every cell's rotation.
        PhotoFilter sepia = PhotoFilter.createNamed("Sepia");
        sepia.brightnessValue = 120;
        sepia.vignetteValue = 80;
        sepia.blurCenterX = 12;
        first.photo.editState = sepia;
        first.photo.rotation = 30;

        Sticker sticker = new Sticker("sticker-1", 7);
        // The 100x50 original size does not carry into the width: the sticker loads back 90 wide,
        // as does the sticker saved with no original size in the next test.
        sticker.setOriginalSize(new SizeF(100, 50));
        sticker.centerX = 120;
        sticker.centerY = 60;
        collage.addSticker(sticker);
        LabelBackground background = new LabelBackground(5);
        background.padding = new Padding(1, 2, 3, 4);
        LabelTextItem label = new LabelTextItem(24, "Hello", background);
        label.textFormat.fontColor = Color.RED;
        label.setCenterX(80);
        label.setRotation(15);
        collage.addFreeObject(label);
        Frame frame = new Frame();
        frame.setBackgroundColor(12);
        collage.frame = frame;
        collage.grid.background = new PatternItem(33);

        // The load by fuzelId reads what this save wrote, so the save must report success first.
        assertTrue(ProjectStorage.saveProject(collage));
        CollageTemplate read = ProjectStorage.loadProject(collage.fuzelId);

        assertEquals(AspectRatio.LANDSCAPE_16_9, read.aspectRatio);
        assertEquals(400, read.grid.width, 0.01);
        assertEquals(225, read.grid.height, 0.01);
        assertEquals(6, read.grid.innerBorderWidth, 0);
        assertEquals(10, read.grid.outerBorderWidth, 0);
        assertEquals(0.4f, read.grid.outerCornerRadius, 1e-6);
        assertEquals(collage.grid.getCornerRatio(), read.grid.getCornerRatio(), 1e-4);
        // Both ids match the 3 in LAYOUT's templates folder.
        assertEquals(3, read.templateId);
        assertEquals(3, read.grid.layout.layoutId);

        assertEquals(3, read.getCellCount());
        // Cells are matched by moldId rather than by list position, so the checks hold whatever
        // order the loader gives the cells.
        for (Mold cell : collage.grid.cells) {
            Mold back = read.getCellById(cell.moldId);
            assertEquals(cell.getScaledBounds(), back.getScaledBounds());
            assertEquals(cell.photo.name, back.photo.name);
            assertEquals(cell.photo.centerX, back.photo.centerX, 1e-3);
            assertEquals(cell.photo.centerY, back.photo.centerY, 1e-3);
            assertEquals(cell.photo.width, back.photo.width, 1e-3);
            assertEquals(cell.photo.rotation, back.photo.rotation, 1e-3);
        }
        PhotoFilter filter = read.getCellById(first.moldId).photo.getEditState();
        assertEquals("Sepia", filter.filterName);
        assertEquals(120, filter.brightnessValue);
        assertEquals(80, filter.vignetteValue);
        assertEquals(12, filter.blurCenterX);
        // photoAdjusted is never set on the filter here, yet the loaded filter reports it true.
        assertTrue(filter.photoAdjusted);
        assertNull(read.getCellById(collage.grid.cells.get(1).moldId).photo.getEditState());

        // One sticker plus one label: the count covers both lists.
        assertEquals(2, read.getObjectCount());
        Sticker stickerBack = read.stickers.get(0);
        assertEquals("sticker-1", stickerBack.getId());
        assertEquals(7, stickerBack.assetId);
        assertEquals(120, stickerBack.centerX, 1e-3);
        assertEquals(90, stickerBack.width, 1e-3);
        LabelTextItem labelBack = (LabelTextItem) read.freeObjects.get(0);
        assertEquals(label.getId(), labelBack.getId());
        assertEquals("Hello", labelBack.text);
        assertEquals(24, labelBack.fontSize, 0);
        assertEquals(15, labelBack.rotation, 1e-3);
        assertEquals(80, labelBack.getPositionX(), 1e-3);
        assertEquals(Color.RED, labelBack.textFormat.fontColor);
        assertEquals(5, labelBack.background.assetId);
        // Padding is compared through its text form.
        assertEquals(background.padding.toString(), labelBack.background.padding.toString());

        assertEquals(12, read.frame.backgroundColor);
        assertEquals(33, ((PatternItem) read.grid.background).getPatternId());

        // My collages' Duplicate: the same collage under a new id, saved, reads back the same
        CollageTemplate copy = ProjectStorage.loadProject(ProjectStorage.duplicateProject(read).fuzelId);
        // The duplicate must carry a new fuzelId; the loop below checks it against the first,
        // in-memory collage, so the geometry has to survive two save-and-load passes.
        assertTrue(!copy.fuzelId.equals(read.fuzelId));
        assertEquals(AspectRatio.LANDSCAPE_16_9, copy.aspectRatio);
        for (Mold cell : collage.grid.cells) {
            assertEquals(cell.getScaledBounds(), copy.getCellById(cell.moldId).getScaledBounds());
            assertEquals(cell.photo.centerY, copy.getCellById(cell.moldId).photo.centerY, 1e-3);
        }
        assertEquals("Sepia", copy.getCellById(first.moldId).photo.getEditState().filterName);
        assertEquals(2, copy.getObjectCount());
        assertEquals(120, copy.stickers.get(0).centerX, 1e-3);
        assertEquals("Hello", copy.freeObjects.get(0).text);
        assertEquals(12, copy.frame.backgroundColor);
        assertEquals(33, ((PatternItem) copy.grid.background).getPatternId());
    }

    @Test
    public void aStickerSavedBeforeItsPdfWasOpenedReadsBackAndDuplicates() throws Exception {
        // As the sticker tool places it: the original size comes when its PDF is opened
        CollageTemplate collage = collage();
        // No original size is set here: the sticker is saved without one, loads back with a null
        // original size, and still gets width 90.
        Sticker sticker = new Sticker("sticker-2", 7);
        sticker.centerX = 150;
        collage.addSticker(sticker);

        assertTrue(ProjectStorage.saveProject(collage));
        CollageTemplate read = ProjectStorage.loadProject(collage.fuzelId);
        assertEquals(150, read.stickers.get(0).centerX, 1e-3);
        assertEquals(90, read.stickers.get(0).width, 1e-3);
        assertNull(read.stickers.get(0).originalSize);
        // The duplicate is made from the loaded collage, whose sticker still lacks an original
        // size.
        CollageTemplate copy = ProjectStorage.loadProject(ProjectStorage.duplicateProject(read).fuzelId);
        assertEquals(150, copy.stickers.get(0).centerX, 1e-3);
    }

    @Test
    public void colourFillKeepsItsRgbAndPlainTextIsLeftOut() throws Exception {
        CollageTemplate collage = collage();
        // Color.rgb gives an opaque colour; the fill must come back as the same int.
        collage.grid.background = new ColorBackground(Color.rgb(10, 200, 30));
        // A bare StyleIdItem is added as a free object but is not written out: the loaded collage
        // counts no objects.
        StyleIdItem plain = new StyleIdItem();
        collage.addFreeObject(plain);

        assertTrue(ProjectStorage.saveProject(collage));
        CollageTemplate read = ProjectStorage.loadProject(collage.fuzelId);

        assertEquals(Color.rgb(10, 200, 30), ((ColorBackground) read.grid.background).value);
        assertEquals(0, read.getObjectCount());
        // No frame was set on this collage, so none loads.
        assertNull(read.frame);
    }
}
