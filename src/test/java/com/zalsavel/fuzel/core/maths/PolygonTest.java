/*
 * Checks a four by three rectangle polygon: its vertices come back as given, its bounding box and
 * a scaled copy match the corners, and segment lookup and length work from point ids and
 * coordinates.
 */
package com.zalsavel.fuzel.core.maths;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mold shapes: a polygon walked back into its vertices, its box, and scaled. */
@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

    private final Point a = new Point(0, 0);
    private final Point b = new Point(4, 0);
    private final Point c = new Point(4, 3);
    private final Point d = new Point(0, 3);
    /**
     * Corners run counter-clockwise from the origin, so the box is 0..4 by 0..3.
     */
    private final Polygon quad = new Polygon(Arrays.asList(a, b, c, d), (byte) 0);

    @Test
    public void verticesComeBackInOrderWithoutTheClosingDuplicate() {
        // Four points come back, not five, so a is not repeated to close the ring.
        List<Point> vertices = quad.getVertices();
        assertEquals(4, vertices.size());
        assertEquals(Arrays.asList(a, b, c, d), vertices);
        assertEquals(4, quad.pointCount());
    }

    @Test
    public void boundingBoxAndScaleAboutTheOrigin() {
        assertEquals(new RectF(0, 0, 4, 3), quad.boundingBox());
        Polygon twice = quad.scaled(2);
        assertEquals(new RectF(0, 0, 8, 6), twice.boundingBox());
        // The original box is unchanged after scaling, so scaled returns a new polygon.
        assertEquals(0, quad.boundingBox().left, 0);
        // The scaled polygon's lowest point carries a's id, so scaling keeps the point ids.
        assertEquals(a.id, twice.lowestPoint().id);
    }

    @Test
    public void segmentsTouchingAPointAreMatchedById() {
        // A copy of c still matches both edges that meet at c, b to c and c to d.
        assertEquals(2, quad.segmentsTouching(c.copy()).size());
        // The diagonal from (0,0) to (4,3) is a 3-4-5 triangle's hypotenuse, so its length is 5.
        assertEquals(5.0, new LineSegment(a, c).length(), 1e-9);
    }
}
