/*
 * Plane geometry for fitting a rotated rectangle, such as an image frame, around a polygon. Most
 * routines first rotate the rectangle and the polygon by the negative of the rectangle's rotation,
 * so the rectangle becomes axis-aligned and can be handled as a RectF, and then rotate the results
 * back. fitRectOrScale scales and shifts a rectangle until it covers the polygon, with centroid
 * and clampOffset deciding where an anchor lands. computeRect and fitsInside test whether an image
 * placed at an anchor covers the polygon, containsPoint and intersectsRect are overlap tests, and
 * offsetPolygon builds a copy of a polygon with every edge moved along its normal.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zalsavel.fuzel.core.maths.Line;
import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.maths.Vector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GeometryUtils {

    /**
     * Two opposite corners that have already been rotated by rotation degrees. The sides are
     * axis-aligned only after that rotation is undone, which is what getSize does.
     */
    public static final class RotatedRect {
        public Point topLeft;
        public Point bottomRight;
        public float rotation;

        public RotatedRect(Point topLeft, Point bottomRight, float rotation) {
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
            this.rotation = rotation;
        }

        /**
         * Undoes the rotation on both corners, so the coordinate differences are the side lengths.
         * For example, with rotation 90 the corners (0,0) and (-50,100) map back to (0,0) and
         * (100,50), giving a size of 100 x 50.
         */
        public final Point getSize() {
            float[] topLeft = rotatePoint((float) this.topLeft.coordX, (float) this.topLeft.coordY);
            float[] bottomRight = rotatePoint((float) this.bottomRight.coordX, (float) this.bottomRight.coordY);
            return new Point(Math.abs(bottomRight[0] - topLeft[0]), Math.abs(bottomRight[1] - topLeft[1]));
        }

        private float[] rotatePoint(float x, float y) {
            Matrix matrix = new Matrix();
            // Matrix rotation is in degrees about the origin. The negative angle reverses the
            // rotation that was stored.
            matrix.postRotate(-this.rotation);
            float[] result = new float[]{x, y};
            matrix.mapPoints(result);
            return result;
        }

        @Override
        public final String toString() {
            return String.format("Rect(%f, %f, %f, %f)", Double.valueOf(this.topLeft.coordX),
                    Double.valueOf(this.topLeft.coordY),
                    Double.valueOf(this.bottomRight.coordX),
                    Double.valueOf(this.bottomRight.coordY));
        }

        /**
         * Moves both corners by the same amount. It does nothing if either corner is null.
         */
        public final void translate(float dx, float dy) {
            if (this.topLeft != null && this.bottomRight != null) {
                this.topLeft.coordX += (double) dx;
                this.topLeft.coordY += (double) dy;
                this.bottomRight.coordX += (double) dx;
                this.bottomRight.coordY += (double) dy;
            }
        }
    }

    // Even-odd ray casting test, with a bounding box shortcut.
    public static boolean containsPoint(Point point, Polygon polygon) {
        // cn flips once for each edge crossing to the right of the point, so an odd count means
        // the point is inside.
        boolean cn = false;
        RectF boundingBox = polygon.boundingBox();
        // Points outside the bounding box return false without the loop. Points exactly on the box
        // edge still go through the full test.
        if (!(point.coordX < boundingBox.left) && !(point.coordX > boundingBox.right) &&
                !(point.coordY < boundingBox.top) && !(point.coordY > boundingBox.bottom)) {
            int n = polygon.pointCount();
            List<Point> vertices = polygon.getVertices();
            // i trails k by one vertex and starts at the last one, so each pass tests the edge
            // (k-1, k), and the closing edge (n-1, 0) comes first. The update k = i + 1 equals k +
            // 1 because i was just set to k.
            int i = n - 1;
            for (int k = 0; k < n; k = i + 1) {
                Point firstVertex = vertices.get(k);
                Point secondVertex = vertices.get(i);
                // An edge counts only if it straddles the horizontal line through the point and
                // its x at that height lies right of the point. The straddle check also keeps
                // horizontal edges away from the division. For example, edge (0,0)-(0,10) with
                // point (-1,5) has x = 0 at y = 5, which is greater than -1, so cn flips.
                if (((firstVertex.coordY > point.coordY) != (secondVertex.coordY > point.coordY))
                        && point.coordX < (firstVertex.coordX + (((secondVertex.coordX - firstVertex.coordX)
                        * (point.coordY - firstVertex.coordY)) / (secondVertex.coordY - firstVertex.coordY)))) {
                    cn = !cn;
                }
                i = k;
            }
        }
        return cn;
    }

    /**
     * Reports whether the quadrilateral a-b-c-d overlaps the axis-aligned bounds: true if any pair
     * of edges cross, if any quad corner lies in the bounds, or if any bounds corner lies in the
     * quad. The corner checks cover one shape lying wholly inside the other, where no edges cross.
     */
    public static boolean intersectsRect(Point a, Point b, Point c, Point d, RectF bounds) {
        Point topLeft = new Point(bounds.left, bounds.top);
        Point topRight = new Point(bounds.right, bounds.top);
        Point bottomRight = new Point(bounds.right, bounds.bottom);
        Point bottomLeft = new Point(bounds.left, bounds.bottom);

        LineSegment[] rectLines = {new LineSegment(a, b), new LineSegment(b, c),
                new LineSegment(c, d), new LineSegment(d, a)};
        // The quad's edges as a polygon, used only for the bounds-corner containment tests at the
        // end.
        Polygon polygon = new Polygon(Arrays.asList(rectLines));

        LineSegment[] boundLines = {new LineSegment(topLeft, topRight),
                new LineSegment(topRight, bottomRight),
                new LineSegment(bottomRight, bottomLeft),
                new LineSegment(bottomLeft, topLeft)};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                LineSegment segment0 = rectLines[i];
                LineSegment segment1 = boundLines[j];
                // Intersects the infinite lines through both edges, then keeps the point only if
                // it lies on both segments.
                Point point = GeometryMath.intersect(GeometryMath.toLine(segment0), GeometryMath.toLine(segment1));
                if (!(GeometryMath.onSegment(point, segment0) && GeometryMath.onSegment(point, segment1))) {
                    point = null;
                }
                if (point != null) {
                    return true;
                }
            }
        }
        return (GeometryMath.contains(a, bounds) || GeometryMath.contains(d, bounds)
                || GeometryMath.contains(b, bounds) || GeometryMath.contains(c, bounds))
                | (containsPoint(topLeft, polygon) || containsPoint(topRight, polygon)
                || containsPoint(bottomRight, polygon) || containsPoint(bottomLeft, polygon));
    }

    /**
     * Area-weighted centroid by the shoelace formula. Each edge adds its cross term a = x0*y1 -
     * x1*y0 to twice the signed area, and adds (x0+x1)*a and (y0+y1)*a to the two moment sums.
     */
    private static Point centroid(Polygon poly) {
        Point centroid = new Point(0.0d, 0.0d);
        double signedArea = 0.0d;
        List<Point> vertices = poly.getVertices();
        for (int i = 0; i < vertices.size(); i++) {
            Point point0 = vertices.get(i);
            double x0 = point0.coordX;
            double y0 = point0.coordY;
            Point point1 = vertices.get((i + 1) % vertices.size());
            double x1 = point1.coordX;
            double y1 = point1.coordY;
            double a = (x0 * y1) - (x1 * y0);
            signedArea += a;
            centroid.coordX += (x0 + x1) * a;
            centroid.coordY += (y0 + y1) * a;
        }
        // Divides the moments by 6A. For the unit square (0,0),(1,0),(1,1),(0,1), the terms 0, 1,
        // 1, 0 give A = 1 and both sums are 3, so the centroid is (0.5, 0.5). Because the area is
        // signed, either winding works, but a zero-area polygon divides by zero and gives
        // non-finite coordinates.
        signedArea *= 0.5d;
        centroid.coordX /= 6.0d * signedArea;
        centroid.coordY /= 6.0d * signedArea;
        return centroid;
    }

    // Walks the polygon from its lowest point and offsets every edge along its normal.
    public static Polygon offsetPolygon(Polygon polygon, double offsetIn, double offsetOut, boolean ccw) {
        List<Point> newPoints = new ArrayList<>();
        // The walk starts at the lowest point and needs at least two segments touching it. The
        // neighbour on each segment is whichever end has a different id.
        Point point = polygon.lowestPoint();
        List<LineSegment> segments = polygon.segmentsTouching(point);
        Point nextPoint = segments.get(0).start.id == point.id ? segments.get(0).end : segments.get(0).start;
        Point prevPoint = segments.get(1).start.id == point.id ? segments.get(1).end : segments.get(1).start;
        LineSegment prevSegment = segments.get(1);
        LineSegment nextSegment = segments.get(0);
        Vector v = new Vector(nextPoint.coordX - point.coordX, nextPoint.coordY - point.coordY);
        Vector u = new Vector(prevPoint.coordX - point.coordX, prevPoint.coordY - point.coordY);
        // The sign of the cross product of the two edge vectors decides which neighbour is walked
        // to first, so the turning direction does not depend on the stored order of the segments.
        // For example, point (0,0) with next (1,0) and prev (0,1) gives 1, so the segments keep
        // their roles.
        if (((v.componentX * u.componentY) - (v.componentY * u.componentX)) < 0.0d) {
            nextSegment = segments.get(1);
            prevSegment = segments.get(0);
            nextPoint = prevPoint;
        }
        int segmentIndex = polygon.indexOf(nextSegment);
        boolean right;
        // right is passed both to getAdjacentSegment and to the index update in the loop. Choosing
        // it so the first step does not land on prevSegment keeps the whole walk moving away from
        // it.
        LineSegment orientationSegment = polygon.getAdjacentSegment(segmentIndex, true);
        if (prevSegment.getId() != orientationSegment.getId()) {
            right = true;
        } else {
            right = false;
        }
        u = new Vector(nextPoint.coordX - point.coordX, nextPoint.coordY - point.coordY);
        Vector tx2;
        // ccw picks the left-hand unit normal (-y, x) of the edge; otherwise the right-hand one
        // (y, -x) is used. For example, edge (3,4) has magnitude 5 and left normal (-0.8, 0.6). A
        // zero-length edge divides by zero.
        if (ccw) {
            tx2 = new Vector(-u.componentY / u.magnitude(), u.componentX / u.magnitude());
        } else {
            tx2 = new Vector(u.componentY / u.magnitude(), -u.componentX / u.magnitude());
        }
        // Mirrored segments move by offsetOut and all others by offsetIn, so the two kinds of edge
        // can shift by different distances.
        tx2.scale(nextSegment.mirrored ? offsetOut : offsetIn, nextSegment.mirrored ? offsetOut : offsetIn);
        // xl2 always holds the offset line of the previous edge. Each pass intersects it with the
        // next edge's offset line to get one new vertex.
        Line xl2 = GeometryMath.translateLine(GeometryMath.toLine(nextSegment), tx2);
        int segmentCount = polygon.segments.size();
        int i = 0;
        // Runs once per segment, so the result has as many vertices as the input has segments.
        // Each new vertex is the offset image of nextPoint, the corner that nextSegment and
        // segment share.
        while (i < segmentCount) {
            LineSegment segment = polygon.getAdjacentSegment(segmentIndex, right);
            Point p = segment.start.id == nextPoint.id ? segment.end : segment.start;
            Vector edge = new Vector(p.coordX - nextPoint.coordX, p.coordY - nextPoint.coordY);
            Vector tx;
            if (ccw) {
                tx = new Vector(-edge.componentY / edge.magnitude(), edge.componentX / edge.magnitude());
            } else {
                tx = new Vector(edge.componentY / edge.magnitude(), -edge.componentX / edge.magnitude());
            }
            tx.scale(segment.mirrored ? offsetOut : offsetIn, segment.mirrored ? offsetOut : offsetIn);
            Line xl = GeometryMath.translateLine(GeometryMath.toLine(segment), tx);
            Line nextSegmentLine = GeometryMath.toLine(nextSegment);
            // When segment lies on nextSegment's line, the two offset lines are parallel and have
            // no single intersection. In that case the corner is nextPoint moved along segment's
            // normal.
            boolean segmentOnSegmentLine = GeometryMath.onLine(segment.start, nextSegmentLine) && GeometryMath.onLine(segment.end, nextSegmentLine);
            Point intersection = segmentOnSegmentLine ? new Point(nextPoint.coordX + tx.componentX, nextPoint.coordY + tx.componentY)
                    : GeometryMath.intersect(xl2, xl);
            intersection.convex = nextPoint.convex;
            // The new vertices get ids 0, -1, -2, and so on, in walk order, and keep the convex
            // flag of the corner they replace.
            intersection.setIdAndInverted(-i, false);
            newPoints.add(intersection);
            // Steps the index in the walk direction with wrap-around. For example, with 4
            // segments, going backwards from 0 gives 3.
            if (right) {
                segmentIndex = (segmentIndex + 1) % segmentCount;
            } else {
                segmentIndex = segmentIndex > 0 ? segmentIndex - 1 : segmentCount - 1;
            }
            i++;
            // Slides the window forward: this edge, its far end and its offset line become the
            // previous ones for the next pass.
            nextSegment = segment;
            nextPoint = p;
            xl2 = xl;
        }
        return new Polygon(newPoints, (byte) 0);
    }

    /**
     * True when every polygon vertex lies inside the rectangle, tested after rotating both by
     * -rotation. Because the rectangle is convex, having all vertices inside also puts every edge
     * inside.
     */
    private static boolean fitsInside(Point topLeft, Point bottomRight, double rotation, Polygon polygon) {
        RectF rect = GeometryMath.rotatedRect(topLeft, bottomRight, (float) (-rotation));
        Polygon convexOnTop = GeometryMath.rotatePolygon(polygon, (float) (-rotation));
        for (Point p : convexOnTop.pointsById.values()) {
            if (!GeometryMath.contains(p, rect)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places an image of imageWidth x imageHeight, rotated and scaled, with its centre on anchor
     * and then shifted by topLeft. It returns the placed corners only when that image does not
     * cover the polygon, so null means either that there is no anchor or that the polygon is fully
     * covered.
     */
    public static RectF computeRect(PointF topLeft, Polygon polygon, float scale, float rotation,
                                    Point anchor, float imageWidth, float imageHeight) {
        RectF result = null;
        if (anchor == null) {
            result = null;
        } else {
            float rotX = topLeft.x;
            float rotY = topLeft.y;
            Matrix matrix = new Matrix();
            // Keeps the angle within (-360, 360). The same value is used for the matrix and,
            // negated, in fitsInside.
            rotation %= 360.0f;
            // Rotation and scale act about the origin, so the image centre is mapped first and the
            // translation then moves that mapped centre onto anchor. For example, rotation 0,
            // scale 2 and a 100x50 image map the centre (50,25) to (100,50). With anchor (200,200)
            // the shift is (100,150), so the corners land at (100,150) and (300,250) before
            // topLeft is added.
            matrix.postRotate(rotation);
            matrix.postScale(scale, scale);
            float[] anchorP = new float[]{imageWidth / 2, imageHeight / 2};
            matrix.mapPoints(anchorP);
            matrix.postTranslate((float) (anchor.coordX - anchorP[0]), (float) (anchor.coordY - anchorP[1]));
            float[] topLeftA = new float[]{0, 0};
            float[] bottomRightA = new float[]{imageWidth, imageHeight};
            matrix.mapPoints(topLeftA);
            matrix.mapPoints(bottomRightA);
            // Only two mapped corners are kept. Under rotation they are opposite corners of the
            // turned image, not its axis-aligned bounds.
            Point topLeftP = new Point(topLeftA[0] + rotX, topLeftA[1] + rotY);
            Point bottomRightP = new Point(bottomRightA[0] + rotX, bottomRightA[1] + rotY);
            if (!fitsInside(topLeftP, bottomRightP, rotation, polygon)) {
                result = new RectF((float) topLeftP.coordX, (float) topLeftP.coordY, (float) bottomRightP.coordX, (float) bottomRightP.coordY);
            }
        }
        return result;
    }

    /**
     * Same as fitRectOrScale with needScale true, so the rectangle is always rescaled by the
     * computed ratio, which shrinks it when the polygon is smaller.
     */
    public static RotatedRect fitRect(Polygon polygon, Point top, Point bottom, float rotation, Point anchor) {
        return fitRectOrScale(polygon, top, bottom, rotation, anchor, true);
    }

    public static RotatedRect fitRectOrScale(Polygon polygon, Point top, Point bottom, float rotation, Point anchor, boolean needScale) {
        // Works in the frame where the rectangle is axis-aligned: the rectangle, the anchor and
        // the polygon are all rotated by -rotation here, and the result is rotated back at the
        // end.
        RectF bounds = GeometryMath.rotatedRect(top, bottom, (float) (-rotation));
        Point anchorOnTop = anchor != null ? GeometryMath.rotate(anchor, (float) (-rotation)) : null;
        Polygon convexOnTop = GeometryMath.rotatePolygon(polygon, (float) (-rotation));
        RectF objectBounds = convexOnTop.boundingBox();
        // This is the smallest ratio that makes the rectangle at least as wide and as tall as the
        // polygon's bounds. For example, a 200x100 polygon and a 100x100 rectangle give max(2, 1)
        // = 2.
        double scale = objectBounds.width() / bounds.width();
        scale = Math.max(scale, objectBounds.height() / bounds.height());
        // The corners and the anchor are scaled by the same factor, so the anchor keeps its place
        // relative to the rectangle. The translation below then repositions the rectangle.
        if (scale > 1.0d || needScale) {
            float scalef = (float) scale;
            Point p1 = new Point(bounds.left, bounds.top);
            Point p2 = new Point(bounds.right, bounds.bottom);
            p1.scale(scalef, scalef);
            p2.scale(scalef, scalef);
            bounds = new RectF((float) p1.coordX, (float) p1.coordY, (float) p2.coordX, (float) p2.coordY);
            if (anchorOnTop != null) {
                anchorOnTop.scale(scale, scale);
            }
        }
        // The centroid of the rotated polygon is where the anchor is aimed in the anchored case.
        convexOnTop.anchorPoint = centroid(convexOnTop);
        Point convexCenter = convexOnTop.anchorPoint;
        double offsetX_left = 0.0d;
        double offsetX_right = 0.0d;
        double offsetY_up = 0.0d;
        double offsetY_down = 0.0d;
        // Each offset is how far the polygon's bounds stick out past the rectangle on that side,
        // and is zero if they do not.
        if (bounds.left > objectBounds.left) {
            offsetX_left = bounds.left - objectBounds.left;
        }
        if (bounds.right < objectBounds.right) {
            offsetX_right = objectBounds.right - bounds.right;
        }
        if (bounds.top > objectBounds.top) {
            offsetY_up = bounds.top - objectBounds.top;
        }
        if (bounds.bottom < objectBounds.bottom) {
            offsetY_down = objectBounds.bottom - bounds.bottom;
        }
        double translateX, translateY;
        // Without an anchor the rectangle shifts just far enough to take in the overhang. If both
        // sides overhang, the left or top one wins.
        if (anchorOnTop == null) {
            translateX = 0.0d;
            translateY = 0.0d;
            if (offsetX_left > 0.0d || offsetX_right > 0.0d) {
                translateX = offsetX_left > 0.0d ? -offsetX_left : offsetX_right > 0.0d ? offsetX_right : 0.0d;
            }
            if (offsetY_up > 0.0d || offsetY_down > 0.0d) {
                translateY = offsetY_up > 0.0d ? -offsetY_up : offsetY_down > 0.0d ? offsetY_down : 0.0d;
            }
        } else {
            // With an anchor, the new left or top edge is chosen so the anchor sits on the
            // centroid. clampOffset limits it to the range where the rectangle still spans the
            // polygon's bounds, and subtracting the current edge turns the result into a shift.
            translateX = clampOffset(convexCenter.coordX, anchorOnTop.coordX - bounds.left, objectBounds.right - bounds.width(), objectBounds.left) - bounds.left;
            translateY = clampOffset(convexCenter.coordY, anchorOnTop.coordY - bounds.top, objectBounds.bottom - bounds.height(), objectBounds.top) - bounds.top;
        }
        bounds.offset((float) translateX, (float) translateY);
        Point topLeft2 = new Point(bounds.left, bounds.top);
        Point bottomRight2 = new Point(bounds.right, bounds.bottom);
        // Rotates the shifted corners back into the original frame.
        return new RotatedRect(GeometryMath.rotate(topLeft2, rotation), GeometryMath.rotate(bottomRight2, rotation), rotation);
    }

    /**
     * Returns the edge position newCenter - center if it lies in [areaEdge, areaCenter], and
     * otherwise whichever limit is nearer to it. For example, centroid 150, anchor offset 50,
     * object span 0 to 200 and width 250 give a candidate of 100 and limits -50 and 0. The
     * distances are 150 and 100, so the result is 0.
     */
    private static double clampOffset(double newCenter, double center, double areaEdge, double areaCenter) {
        if (newCenter - center >= areaEdge && newCenter - center <= areaCenter) {
            return newCenter - center;
        }
        if (Math.abs(areaEdge + center - newCenter) < Math.abs(areaCenter + center - newCenter)) {
            return areaEdge;
        }
        return areaCenter;
    }
}
