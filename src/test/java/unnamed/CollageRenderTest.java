/*
 * Renders collages built from the bundled layout with solid-coloured photos and checks pixels of
 * the output. The collage() builder writes one JPEG per colour and assigns the photos to the
 * cells. thumbnail() exports through PhotoExporter and reads the written file back. assertColor
 * compares the sampled pixels per channel within a tolerance. Known pixel positions in the
 * 300-unit collage space show whether cells, borders, rounded corners and a rotation landed where
 * they should. Other checks cover asynchronous saves and exports, two renders running at once, and
 * a failing export.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A collage thumbnail rendered through RenderEngine, as the thumbnail of a saved collage is. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageRenderTest {

    /**
     * One photo is made per colour, so the number of arguments sets how many photos assignPhotos
     * receives.
     */
    static CollageTemplate collage(int... colors) throws Exception {
        CollageTemplate collage = TemplateLoader.loadConfig(CollageJsonTest.LAYOUT);
        List<PhotoItem> photos = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            File file = new File(App.getContext().getExternalFilesDir(null), "photo_" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 95 keeps the solid colour close to exact; the 12-step tolerance in
                // assertColor covers what remains.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            LocalPhoto photo = new LocalPhoto(file.getPath());
            // The original size matches the bitmap just written.
            photo.setOriginalSize(new SizeF(400, 300));
            photos.add(photo);
        }
        collage.grid.assignPhotos(photos);
        return collage;
    }

    static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
        // Alpha is not compared; each colour channel may differ by up to 12, and the message shows
        // both colours in hex.
        assertEquals(message, Color.red(expected), Color.red(actual), 12);
        assertEquals(message, Color.green(expected), Color.green(actual), 12);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 12);
    }

    /** The collage's thumbnail as the save writes it (CollageThumbLoader), read back. */
    static Bitmap thumbnail(CollageTemplate collage) throws Exception {
        PhotoExporter exporter = new PhotoExporter();
        // With saveToGallery on, the export path must be the collage's thumbnail file, which the
        // next assert checks.
        exporter.saveToGallery = true;
        exporter.setSource(collage);
        String path = exporter.exportPhoto(300, 300, null, false);
        assertEquals(ProjectStorage.getThumbnailFile(collage).getAbsolutePath(), path);
        try (FileInputStream in = new FileInputStream(path)) {
            Bitmap thumb = BitmapFactory.decodeStream(in);
            assertNotNull(thumb);
            assertEquals(300, thumb.getWidth());
            assertEquals(300, thumb.getHeight());
            return thumb;
        }
    }

    @Test
    public void savingWritesAThumbnailWithEachPhotoInItsCellOnTheFill() throws Exception {
        CollageTemplate collage = collage(Color.RED, Color.GREEN, Color.BLUE);
        ProjectStorage.setAdjustments(collage, 20, 20, 0, 0);
        collage.grid.background = new ColorBackground(Color.YELLOW);
        // As the canvas's Done saves it
        final int[] result = new int[1];
        // result stays 0 until a callback runs: 1 on success, 2 on failure; the one-element array
        // lets the anonymous class write it.
        FuzelManager.SaveListener listener = new FuzelManager.SaveListener() {
            @Override
            public void onSuccess() {
                result[0] = 1;
            }

            @Override
            public void onFailure(Throwable e) {
                result[0] = 2;
            }
        };
        // The save finishes asynchronously, so the wait below lasts up to 30000 ms and ends once a
        // callback has set result.
        FuzelManager.saveFuzel(collage, true, false, listener);
        AppTests.idleUntil(30000, () -> result[0] != 0);
        assertEquals(1, result[0]);
        Bitmap thumb;
        try (FileInputStream in = new FileInputStream(ProjectStorage.getThumbnailFile(collage))) {
            thumb = BitmapFactory.decodeStream(in);
        }
        assertEquals(thumb.getWidth(), thumb.getHeight());
        // Cell bounds are in the 300-unit collage space, so each sample point is scaled to the
        // thumbnail's width; a 600-pixel thumbnail, for example, doubles every coordinate.
        float scale = thumb.getWidth() / 300f;

        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            RectF cell = collage.grid.cells.get(i).getScaledBounds();
            assertColor(colors[i], thumb.getPixel((int) (cell.centerX() * scale), (int) (cell.centerY() * scale)));
        }
        // the outer border and the spacing between the cells show the fill
        assertColor(Color.YELLOW, thumb.getPixel((int) (3 * scale), (int) (3 * scale)));
        // With a spacing of 20 on each side of the lines at 150, the point (150,150) lies in the
        // 130 to 170 gap where the lines meet; (3,3) lies inside the 20-wide outer border.
        assertColor(Color.YELLOW, thumb.getPixel((int) (150 * scale), (int) (150 * scale)));
    }

    @Test
    public void aCollageRenderedTwiceAtOnceRendersBothTimes() throws Exception {
        // As My collages' page thumbnail and a share export render the collage it has loaded
        for (int round = 0; round < 200; round++) {
            // Each round loads a fresh collage under its own fuzelId, so rounds don't reuse an id.
            final CollageTemplate collage = ProjectStorage.loadProjectFromPath(CollageJsonTest.LAYOUT);
            collage.fuzelId = "twice-" + round;
            final String[] paths = new String[2];
            Thread[] renders = new Thread[2];
            for (int i = 0; i < 2; i++) {
                final int index = i;
                // Both threads render the same collage object, at 100x100 and 120x120; 200 rounds
                // make an overlap between them likely.
                renders[i] = new Thread(() -> {
                    PhotoExporter exporter = new PhotoExporter();
                    exporter.setSource(collage);
                    paths[index] = exporter.exportPhoto(100 + index * 20, 100 + index * 20, null, false);
                });
            }
            for (Thread render : renders) {
                render.start();
            }
            for (Thread render : renders) {
                // join waits for both threads and makes their writes to paths visible to the
                // asserts.
                render.join();
            }
            assertNotNull("round " + round, paths[0]);
            assertNotNull("round " + round, paths[1]);
        }
    }

    @Test
    public void roundedCornersShowTheFillAndAnEditedVersionRendersAnew() throws Exception {
        CollageTemplate collage = collage(Color.RED, Color.GREEN, Color.BLUE);
        // Corner rounding 50 with outer roundness 0: the inner corners round and the collage's
        // outer corner stays square.
        ProjectStorage.setAdjustments(collage, 20, 20, 50, 0);
        collage.grid.background = new ColorBackground(Color.YELLOW);
        assertTrue(ProjectStorage.saveProject(collage));
        Bitmap thumb = thumbnail(collage);
        // The lower left cell (20,170)-(130,280): its inner corners are rounded, the collage's
        // own corner is not
        assertColor(Color.GREEN, thumb.getPixel(75, 225));
        assertColor(Color.YELLOW, thumb.getPixel(23, 173));
        assertColor(Color.YELLOW, thumb.getPixel(127, 277));
        assertColor(Color.GREEN, thumb.getPixel(23, 277));

        // An edit makes a new version (as the canvas does), and its thumbnail shows the edit
        collage.grid.background = new ColorBackground(Color.CYAN);
        // Both version counters go up; the check then expects cyan at (3,3), in the 20-wide outer
        // border, in place of the earlier yellow.
        collage.grid.borderVersion++;
        collage.fuzelVersion++;
        thumb = thumbnail(collage);
        assertColor(Color.CYAN, thumb.getPixel(3, 3));
        // The green cell is unchanged by the new fill.
        assertColor(Color.GREEN, thumb.getPixel(75, 225));
    }

    @Test
    public void aTurnedPhotoIsDrawnTurned() {
        // Left half red, right half blue: a quarter turn clockwise puts the red on top
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        int[] red = new int[400];
        Arrays.fill(red, Color.RED);
        // With stride 20, a 20x20 block at the origin takes the 400 red pixels, filling the left
        // half of the 40x20 photo.
        photo.setPixels(red, 0, 20, 0, 0, 20, 20);
        Matrix turn = new Matrix();
        // The rotation is 90 degrees about (20,10), the photo's centre; the output is 20x40, the
        // photo's sides swapped.
        turn.setRotate(90, 20, 10);
        Bitmap out = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        BitmapUtils.transformBitmap(photo, out, turn);
        // (10,5) lies in the top quarter and (10,35) in the bottom quarter of the output.
        assertColor(Color.RED, out.getPixel(10, 5));
        assertColor(Color.BLUE, out.getPixel(10, 35));
    }

    @Test
    public void anExportWhoseStickerPackIsGoneReportsTheFailure() throws Exception {
        CollageTemplate collage = collage(Color.RED);
        // Asset 999 is a sticker pack the export cannot find; the sticker goes straight into the
        // list, not through addSticker.
        collage.stickers.add(new Sticker("gone", 999));
        PhotoExporter exporter = new PhotoExporter();
        exporter.setSource(collage);
        final Throwable[] failure = new Throwable[1];
        // Only onFailed matters: the throwable it stores is what ends the wait below.
        exporter.listener = new PhotoExporter.ExportListener() {
            @Override
            public void onExported(String path) {
            }

            @Override
            public void onFailed(Throwable e) {
                failure[0] = e;
            }
        };
        // export reports through the listener, unlike exportPhoto, which returns the path.
        exporter.export(300, 300, PhotoExporter.ExportSize.SMALL, false);
        // No assertion follows: the test needs this wait to end, and it ends only once onFailed
        // has stored a failure.
        AppTests.idleUntil(() -> failure[0] != null);
    }
}
