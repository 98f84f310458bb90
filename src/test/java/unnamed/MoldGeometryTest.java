package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geometry of the cells of a bundled layout: margins and spacing, corner rounding, a photo
 * fitted to cover its cell, and a touch found inside a cell's shape.
 */
@RunWith(RobolectricTestRunner.class)
public class MoldGeometryTest {

    private static void assertRect(float left, float top, float right, float bottom, RectF actual) {
        assertEquals(actual.toString(), left, actual.left, 0.01);
        assertEquals(actual.toString(), top, actual.top, 0.01);
        assertEquals(actual.toString(), right, actual.right, 0.01);
        assertEquals(actual.toString(), bottom, actual.bottom, 0.01);
    }

    /** The photo, 400x300 as loaded, covers its cell with its own proportions, one side exact. */
    private static void assertCovers(Mold cell) {
        RectF bounds = cell.getScaledBounds();
        PhotoItem photo = cell.photo;
        assertEquals(4 / 3.0, photo.width / photo.height, 1e-3);
        assertTrue(Math.abs(photo.width - bounds.width()) < 0.01 || Math.abs(photo.height - bounds.height()) < 0.01);
        // the centre is kept relative to the cell's top-left
        assertTrue(photo.centerX - photo.width / 2 <= 0.01 && photo.centerX + photo.width / 2 >= bounds.width() - 0.01);
        assertTrue(photo.centerY - photo.height / 2 <= 0.01 && photo.centerY + photo.height / 2 >= bounds.height() - 0.01);
    }

    @Test
    public void marginsAndSpacingInsetTheCellsAndFollowTheAspectRatio() {
        CollageTemplate collage = CollageJsonTest.collage();
        // Wider borders ask the canvas to refit; narrower ones don't
        assertTrue(ProjectStorage.setAdjustments(collage, 6, 10, 0, 0));
        assertFalse(ProjectStorage.setAdjustments(collage, 6, 10, 0, 0));
        Mold top = collage.getCellById("m1");
        Mold left = collage.getCellById("m2");
        Mold right = collage.getCellById("m3");
        // The margin at the collage's edges, the spacing on each side of the lines between cells
        assertRect(10, 10, 290, 144, top.getScaledBounds());
        assertRect(10, 156, 144, 290, left.getScaledBounds());
        assertRect(156, 156, 290, 290, right.getScaledBounds());
        // A photo placed in a cell is centred on it
        top.setPhoto(top.photo, true, false);
        assertCovers(top);
        assertEquals(140, top.photo.centerX, 0.01);
        assertEquals(67, top.photo.centerY, 0.01);

        // 16:9 keeps the area of 300x300: 400x225, the lines stay at their relative place
        collage.changeAspectRatio(AspectRatio.SQUARE, AspectRatio.LANDSCAPE_16_9);
        assertRect(10, 10, 390, 106.5f, top.getScaledBounds());
        assertRect(10, 118.5f, 194, 215, left.getScaledBounds());
        assertRect(206, 118.5f, 390, 215, right.getScaledBounds());
        assertCovers(top);
        assertCovers(left);
    }

    @Test
    public void innerCornersRoundByThePercentOuterOnesByTheirOwnRadius() {
        CollageTemplate collage = CollageJsonTest.collage();
        // 50 % of the largest corner radius any cell allows (half its shorter side: 67)
        ProjectStorage.setAdjustments(collage, 6, 10, 50, 0);
        assertEquals(0.5, collage.grid.getCornerRatio(), 1e-4);
        Polygon left = collage.getCellById("m2").getScaledMold().polygons.get(0);
        int rounded = 0;
        for (Polygon.Corner corner : left.corners) {
            if (GeometryMath.distance(corner.pointA, corner.pointB) > 0) {
                rounded++;
                assertEquals(33.5, GeometryMath.distance(corner.center, corner.pointA), 0.01);
                assertEquals(33.5, GeometryMath.distance(corner.center, corner.pointB), 0.01);
            }
        }
        // The collage's own bottom-left corner stays square
        assertEquals(3, rounded);

        // The outer roundness rounds that one too, as a share of its largest radius
        ProjectStorage.setAdjustments(collage, 6, 10, 50, 40);
        for (Polygon.Corner corner : left.corners) {
            assertTrue(GeometryMath.distance(corner.pointA, corner.pointB) > 0);
        }
    }

    @Test
    public void aTouchFindsTheCellByItsShapeNotItsBox() {
        // The bundled diamond layout
        CollageTemplate collage = TemplateLoader.loadConfig(
                "src/main/templates/styles/-20/templates/101/layoutFuzels/layoutFuzel.json");
        Mold diamond = collage.grid.cells.get(0);
        // As the canvas looks for the cell under a touch, on a view twice the collage's size
        Polygon shape = diamond.getScaledMold().polygons.get(0).scaled(2);
        assertTrue(GeometryUtils.containsPoint(new Point(300, 300), shape));
        assertTrue(GeometryUtils.containsPoint(new Point(300, 30), shape));
        assertFalse(GeometryUtils.containsPoint(new Point(40, 40), shape));
        assertFalse(GeometryUtils.containsPoint(new Point(560, 560), shape));
    }
}
