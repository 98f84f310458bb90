/*
 * Stateless 2-D geometry helpers over Point, LineSegment, Vector, Polygon and Android RectF and
 * Matrix, with each line held as the coefficients of Ax + By + C = 0. Equality and on-line tests
 * use fixed tolerances: 0.001 for points and distances, and 1e-8 for deciding that lines are
 * parallel or axis-aligned. toLine, perpendicularThrough, intersect and crossProduct feed
 * tangentPoint, which carries a point's placement relative to one segment over to another.
 * Rotations go through Matrix and so are done in float precision.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.zalsavel.fuzel.core.maths.Line;
import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.maths.Vector;

import java.util.ArrayList;
import java.util.List;

public final class GeometryMath
{
    public final static boolean approxEquals(double value1, double value2)
    {
        return Math.abs(value1 - value2) <= 0.001;
    }

    public final static boolean approxEqualsWithin(double value1, double value2, double withinThreshold)
    {
        return Math.abs(value1 - value2) <= withinThreshold;
    }

    /**
     * Multiplies 2..n, so an n of 1 or less yields 1; for n above 12 the product no longer fits in
     * an int.
     */
    public final static int factorial(int n)
    {
        int product = 1;
        for (int i = 2; i <= n; i++)
            product *= i;
        return product;
    }

    /**
     * These four bounds helpers return 0 for a null rect and order the two edges themselves, so
     * they also work on rects with left > right or top > bottom, such as those from rotatedRect.
     */
    public final static float minX(RectF rectF)
    {
        if (rectF == null)
            return 0;
        else
            return rectF.left <= rectF.right ? rectF.left : rectF.right;
    }

    public final static float maxX(RectF rectF)
    {
        if (rectF == null)
            return 0;
        else
            return rectF.left >= rectF.right ? rectF.left : rectF.right;
    }

    public final static float minY(RectF rectF)
    {
        if (rectF == null)
            return 0;
        else
            return rectF.top <= rectF.bottom ? rectF.top : rectF.bottom;
    }

    public final static float maxY(RectF rectF)
    {
        if (rectF == null)
            return 0;
        else
            return rectF.top >= rectF.bottom ? rectF.top : rectF.bottom;
    }

    public final static double area(RectF rectF)
    {
        return rectF.width() * rectF.height();
    }

    public final static double distance(Point firstPoint, Point secondPoint)
    {
        return distanceCoords(firstPoint.coordX, firstPoint.coordY, secondPoint.coordX, secondPoint.coordY);
    }

    public final static double distanceCoords(double pointXCoord1, double pointYCoord1,
                                              double pointXCoord2, double pointYCoord2)
    {
        double xDistance = pointXCoord1 - pointXCoord2;
        double yDistance = pointYCoord1 - pointYCoord2;
        return Math.sqrt(xDistance * xDistance + yDistance * yDistance);
    }

    /**
     * The result is normalised into [0, 2π]: with angleOf giving π/2 for (1,0) and 0 for (0,1),
     * the difference -π/2 becomes 3π/2.
     */
    public final static double angleBetween(Vector vector1, Vector vector2)
    {
        double angle1 = angleOf(vector1);
        double angle2 = angleOf(vector2);

        double angleBetween = angle2 - angle1;
        while (angleBetween < 0.0)
            angleBetween += (2 * Math.PI);
        while (angleBetween > 2 * Math.PI)
            angleBetween -= (2 * Math.PI);
        return angleBetween;
    }

    /**
     * atan2 is given x first, so the angle is measured from the positive y axis toward positive x.
     */
    private final static double angleOf(Vector vector)
    {
        return Math.atan2(vector.componentX, vector.componentY);
    }

    public final static Vector vectorBetween(Point start, Point end)
    {
        return new Vector(end.coordX - start.coordX, end.coordY - start.coordY);
    }

    public final static double distanceTo(Point point1, Point point2)
    {
        return distanceCoords(point1.coordX, point1.coordY, point2.coordX, point2.coordY);
    }

    public final static Point tangentPoint(Point line2Point1, Point line2Point2, Point edge, Point circleCentre, Point p5)
    {
        // Maps edge from segment line2Point1 -> line2Point2 onto segment circleCentre -> p5, keeping its relative position along the segment and its scaled distance from it
        Line line2 = toLine(new LineSegment(line2Point1, line2Point2));
        // Intersecting line2 with its perpendicular through edge gives the foot of that
        // perpendicular, the projection of edge onto the first segment's line. The first segment
        // must have distinct endpoints, because its length is a divisor below.
        Line perpFromEdge = perpendicularThrough(line2, edge);
        Point midPoint = intersect(line2, perpFromEdge);
        Double midDistanceFromEdge = distance(edge, midPoint);
        Double line2Length = distance(line2Point1, line2Point2);
        Double circleRadiusToHandle = distance(circleCentre, p5);
        // Distance from the first segment, scaled by the ratio of the segment lengths
        Double radiusScale = midDistanceFromEdge * circleRadiusToHandle / line2Length;
        // Relative position of the projection along the first segment (by y when the segment is vertical)
        Double lineT;
        if (line2Point1.coordX != line2Point2.coordX)
            lineT = (midPoint.coordX - line2Point1.coordX) / (line2Point2.coordX - line2Point1.coordX);
        else
            lineT = (midPoint.coordY - line2Point1.coordY) / (line2Point2.coordY - line2Point1.coordY);
        // Example: first segment (0,0)->(10,0), edge (5,2), circleCentre (0,0), p5 (0,20). The
        // foot is (5,0), radiusScale is 2*20/10 = 4, lineT is 0.5, so newCentre is (0,10).
        Point newCentre = new Point(lineT * (p5.coordX - circleCentre.coordX) + circleCentre.coordX,
                lineT * (p5.coordY - circleCentre.coordY) + circleCentre.coordY);
        // Both candidate points at the scaled distance on the perpendicular through the mapped position
        Line perpNewCentre = perpendicularThrough(toLine(new LineSegment(circleCentre, p5)), newCentre);
        Point firstTangentPoint = new Point();
        Point secondTangentPoint = new Point();
        if (perpNewCentre.coefficientB == 0)
        {
            // The perpendicular is vertical
            firstTangentPoint.coordX = -perpNewCentre.coefficientC / perpNewCentre.coefficientA;
            // newCentre lies on this vertical line, so the squared term is zero up to rounding and
            // the two candidates sit radiusScale above and below it.
            firstTangentPoint.coordY = newCentre.coordY + Math.sqrt(Math.pow(radiusScale, 2) - Math.pow((newCentre.coordX + perpNewCentre.coefficientC / perpNewCentre.coefficientA), 2));
            secondTangentPoint.coordX = firstTangentPoint.coordX;
            secondTangentPoint.coordY = newCentre.coordY - Math.sqrt(Math.pow(radiusScale, 2) - Math.pow((newCentre.coordX + perpNewCentre.coefficientC / perpNewCentre.coefficientA), 2));
        } else
        {
            // (B, -A) is the direction of a line Ax + By + C = 0. Stepping radiusScale along its
            // unit length from newCentre gives x, and y is then solved from the line equation. In
            // the example the perpendicular is (0, -20, 200), giving candidates (-4,10) and
            // (4,10).
            firstTangentPoint.coordX = newCentre.coordX + radiusScale * perpNewCentre.coefficientB / Math.sqrt(Math.pow(perpNewCentre.coefficientA, 2) + Math.pow(perpNewCentre.coefficientB, 2));
            firstTangentPoint.coordY = (-perpNewCentre.coefficientA * firstTangentPoint.coordX - perpNewCentre.coefficientC) / perpNewCentre.coefficientB;
            secondTangentPoint.coordX = newCentre.coordX - radiusScale * perpNewCentre.coefficientB / Math.sqrt(Math.pow(perpNewCentre.coefficientA, 2) + Math.pow(perpNewCentre.coefficientB, 2));
            secondTangentPoint.coordY = (-perpNewCentre.coefficientA * secondTangentPoint.coordX - perpNewCentre.coefficientC) / perpNewCentre.coefficientB;
        }

        // Keep the candidate that lies on the same side of its segment as edge does of the first one
        Double line1Side = crossProduct(new LineSegment(line2Point1, line2Point2), new LineSegment(line2Point1, edge));
        Double line2Side = crossProduct(new LineSegment(circleCentre, p5), new LineSegment(circleCentre, firstTangentPoint));

        // Equal signs, or a zero product when edge lies on the first line, keep the first
        // candidate. In the example the cross products are 20 and 80, so (-4,10) is returned.
        return line1Side * line2Side >= 0 ? firstTangentPoint : secondTangentPoint;
    }

    /**
     * This is the z component of the 2-D cross product of the two segment directions. Its sign
     * tells which side of line the end of line2 lies on when both segments share a start.
     */
    private static double crossProduct(LineSegment line, LineSegment line2)
    {
        return (line.end.coordX - line.start.coordX) * (line2.end.coordY - line2.start.coordY) - (line.end.coordY - line.start.coordY) * (line2.end.coordX - line2.start.coordX);
    }

    /**
     * Builds Ax + By + C = 0 through both endpoints: (1,1)->(3,5) gives 4x - 2y - 2 = 0, which
     * both points satisfy.
     */
    public final static Line toLine(LineSegment lineSegment)
    {
        Line line = new Line();
        line.coefficientA = lineSegment.end.coordY - lineSegment.start.coordY;
        line.coefficientB = lineSegment.start.coordX - lineSegment.end.coordX;
        line.coefficientC = (lineSegment.start.coordY * lineSegment.end.coordX) - (lineSegment.start.coordX * lineSegment.end.coordY);
        return line;
    }

    /**
     * Returns null for a null line, or when the determinant d is within 1e-8 of zero, meaning the
     * lines are parallel or coincident.
     */
    public final static Point intersect(Line first, Line second)
    {
        if (first == null || second == null)
            return null;

        Double d = (second.coefficientA * first.coefficientB) - (first.coefficientA * second.coefficientB);
        if (Math.abs(d) <= 0.00000001) // Lines are parallel
            return null;
        else
        {
            Point intersectionPoint = new Point();
            // A near-zero A or B on either line is handled by solving the axis-aligned line
            // directly, which avoids dividing by a tiny coefficient. For example, y = 2 as
            // (0,1,-2) and x = 3 as (1,0,-3) give (3,2).
            if (Math.abs(first.coefficientA) <= 0.00000001)
            {
                // First line is horizontal (y = k)
                intersectionPoint.coordY = (-first.coefficientC) / first.coefficientB;
                intersectionPoint.coordX = (-(second.coefficientC + second.coefficientB * intersectionPoint.coordY)) / second.coefficientA;
            }
            else if (Math.abs(first.coefficientB) <= 0.00000001)
            {
                // First line is vertical (x = k)
                intersectionPoint.coordX = (-first.coefficientC) / first.coefficientA;
                intersectionPoint.coordY = (-(second.coefficientC + second.coefficientA * intersectionPoint.coordX)) / second.coefficientB;
            }
            else if (Math.abs(second.coefficientA) <= 0.00000001)
            {
                // Second line is horizontal (y = k)
                intersectionPoint.coordY = (-second.coefficientC) / second.coefficientB;
                intersectionPoint.coordX = (-(first.coefficientC + first.coefficientB * intersectionPoint.coordY)) / first.coefficientA;
            }
            else if (Math.abs(second.coefficientB) <= 0.00000001)
            {
                // Second line is vertical (x = k)
                intersectionPoint.coordX = (-second.coefficientC) / second.coefficientA;
                intersectionPoint.coordY = (-(first.coefficientC + first.coefficientA * intersectionPoint.coordX)) / first.coefficientB;
            }
            else
            {
                // This is the general case, solved by Cramer's rule; y is then taken from the
                // first line, whose B is known to be non-zero here.
                intersectionPoint.coordX = (second.coefficientB * first.coefficientC - first.coefficientB * second.coefficientC) / d;
                intersectionPoint.coordY = (-(first.coefficientC + first.coefficientA * intersectionPoint.coordX)) / first.coefficientB;
            }
            return intersectionPoint;
        }
    }

    /**
     * Uses a strict < 0.001 on each axis, unlike the <= comparison in approxEquals.
     */
    public final static boolean samePoint(Point testPointOne, Point testPointTwo)
    {
        return Math.abs(testPointOne.coordX - testPointTwo.coordX) < 0.001 &&
                Math.abs(testPointOne.coordY - testPointTwo.coordY) < 0.001;
    }

    /**
     * Returns start or end only when testPoint coincides with it under samePoint, with start
     * checked first; any other point gives null.
     */
    public final static Point nearestEndpoint(Point testPoint, LineSegment lineSegment)
    {
        if (samePoint(testPoint, lineSegment.start))
            return lineSegment.start;
        else if (samePoint(testPoint, lineSegment.end))
            return lineSegment.end;
        else
            return null;
    }

    /**
     * Shifting by (tx, ty) replaces x with x - tx and y with y - ty, so only C changes, becoming C
     * - A*tx - B*ty.
     */
    public final static Line translateLine(Line line, Vector translateBy)
    {
        return new Line(line.coefficientA,
                line.coefficientB,
                line.coefficientC - (line.coefficientA * translateBy.componentX) - (line.coefficientB * translateBy.componentY));
    }

    /**
     * The tolerance applies to the raw value of Ax + By + C rather than to a distance, so its
     * effect scales with the size of A and B.
     */
    public final static boolean onLine(Point point, Line line)
    {
        return Math.abs(line.coefficientA * point.coordX + line.coefficientB * point.coordY + line.coefficientC) <= 0.001;
    }

    /**
     * A point counts as on the segment when its distances to both ends add up to the segment
     * length within 0.001; a null point never does.
     */
    public final static boolean onSegment(Point point, LineSegment line)
    {
        return point != null && Math.abs(distance(point, line.start) + distance(point, line.end) - line.length()) <= 0.001;
    }

    public final static Line perpendicularThrough(Line line, Point pt)
    {
        return new Line(line.coefficientB, -line.coefficientA, line.coefficientA * pt.coordY - line.coefficientB * pt.coordX);
    }

    /**
     * Inclusive on all edges, and assumes left <= right and top <= bottom.
     */
    public final static boolean contains(Point point, RectF rectF)
    {
        return point.coordX >= rectF.left && point.coordX <= rectF.right &&
                point.coordY >= rectF.top && point.coordY <= rectF.bottom;
    }

    /**
     * Matrix post operations apply in call order: the point (width/2, height/2) is rotated about
     * the origin, then moved by (x, y). That gives where the centre of a width by height box
     * anchored at (x, y) ends up when the box is rotated about that anchor.
     */
    public static Point rotatedOffsetPoint(float x, float y, float width, float height, float rotDegrees)
    {
        float pts[] = new float[] {width / 2, height / 2};
        Matrix m = new Matrix();
        m.postRotate(rotDegrees);
        m.postTranslate(x, y);
        m.mapPoints(pts);
        return new Point(pts[0], pts[1]);
    }

    /**
     * Moves centre to the origin, rotates, then moves back, so the point turns about centre;
     * coordinates pass through float and lose precision.
     */
    public final static Point rotateAround(Point point, Point centre, float degrees)
    {
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postTranslate((float)-centre.coordX, (float)-centre.coordY);
        rotateMatrix.postRotate(degrees);
        rotateMatrix.postTranslate((float)centre.coordX, (float)centre.coordY);
        float pts[] = new float[] {(float)point.coordX, (float)point.coordY};
        rotateMatrix.mapPoints(pts);
        return new Point(pts[0], pts[1]);
    }

    public final static Point rotate(Point point, float degrees)
    {
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(degrees);
        float pts[] = new float[] {(float)point.coordX, (float)point.coordY};
        rotateMatrix.mapPoints(pts);
        return new Point(pts[0], pts[1]);
    }

    /**
     * Only the two given corners are rotated about the origin, so the result is the rect they span
     * and may have left > right or top > bottom.
     */
    public final static RectF rotatedRect(Point topLeft, Point bottomRight, float degrees)
    {
        Point rotatedTopLeft = rotate(topLeft, degrees);
        Point rotatedBottomRight = rotate(bottomRight, degrees);
        return new RectF((float)rotatedTopLeft.coordX,
                (float)rotatedTopLeft.coordY,
                (float)rotatedBottomRight.coordX,
                (float)rotatedBottomRight.coordY);
    }

    public final static Polygon rotatePolygon(Polygon polygon, float degrees)
    {
        List<Point> rotatedPoints = new ArrayList<>();
        for (Point origPoint : polygon.getVertices())
            rotatedPoints.add(rotate(origPoint, degrees));
        return new Polygon(rotatedPoints, (byte) 0);
    }

    /**
     * Always reads indices 0 to 3, so callers must pass at least four points, and any point beyond
     * the fourth is ignored; the same holds for the three helpers below.
     */
    public static double minXOfPoints(Point... pt)
    {
        double minX = pt[0].coordX;
        for (int i = 0; i < 4; i++)
        {
            if (minX > pt[i].coordX)
                minX = pt[i].coordX;
        }
        return minX;
    }

    public static double maxXOfPoints(Point... pt)
    {
        double maxX = pt[0].coordX;
        for (int i = 0; i < 4; i++)
        {
            if (maxX < pt[i].coordX)
                maxX = pt[i].coordX;
        }
        return maxX;
    }

    public static double minYOfPoints(Point... pt)
    {
        double minY = pt[0].coordY;
        for (int i = 0; i < 4; i++)
        {
            if (minY > pt[i].coordY)
                minY = pt[i].coordY;
        }
        return minY;
    }

    public static double maxYOfPoints(Point... pt)
    {
        double maxY = pt[0].coordY;
        for (int i = 0; i < 4; i++)
        {
            if (maxY < pt[i].coordY)
                maxY = pt[i].coordY;
        }
        return maxY;
    }
}
