/*
 * Builds a one-mold layout shaped as the unit square, with corners at 0 and 1 on each axis. The
 * four corner points are convex and are registered under ids 0 to 3, four mirrored edges join them
 * and are registered under ids 0 to 3, and the mold polygon built from those edges is added to the
 * layout and also stored in a map under a key from IdGenerator.newUuid.
 */
package unnamed;

import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SquareShapeFactory {
    public static ShapeLayout createSquare() {
        ShapeLayout layout = new ShapeLayout();

        Point topLeft = new Point(0.0, 0.0);
        topLeft.convex = true;
        topLeft.setIdAndInverted(0, true);
        layout.putPoint(topLeft.id, topLeft);

        Point bottomLeft = new Point(0.0, 1.0);
        bottomLeft.convex = true;
        bottomLeft.setIdAndInverted(1, true);
        layout.putPoint(bottomLeft.id, bottomLeft);

        Point topRight = new Point(1.0, 0.0);
        topRight.convex = true;
        topRight.setIdAndInverted(2, true);
        layout.putPoint(topRight.id, topRight);

        Point bottomRight = new Point(1.0, 1.0);
        bottomRight.convex = true;
        bottomRight.setIdAndInverted(3, true);
        layout.putPoint(bottomRight.id, bottomRight);

        // Edges are listed top, right, bottom, left, each starting where the previous one ends, so
        // the polygon forms a closed loop; the point ids follow a different order.
        List<LineSegment> list = new ArrayList<>();
        LineSegment lineSeg1 = new LineSegment(topLeft, topRight);
        lineSeg1.mirrored = true;
        lineSeg1.setId(0);
        layout.putLine(lineSeg1);

        LineSegment lineSeg2 = new LineSegment(topRight, bottomRight);
        lineSeg2.mirrored = true;
        lineSeg2.setId(1);
        layout.putLine(lineSeg2);

        LineSegment lineSeg3 = new LineSegment(bottomRight, bottomLeft);
        lineSeg3.mirrored = true;
        lineSeg3.setId(2);
        layout.putLine(lineSeg3);

        LineSegment lineSeg4 = new LineSegment(bottomLeft, topLeft);
        lineSeg4.mirrored = true;
        lineSeg4.setId(3);
        layout.putLine(lineSeg4);

        list.add(lineSeg1);
        list.add(lineSeg2);
        list.add(lineSeg3);
        list.add(lineSeg4);

        MultiPolygon mold = new MultiPolygon(list, (byte) 0);
        Map<String, MultiPolygon> moldList = new HashMap<>();
        moldList.put(IdGenerator.newUuid(), mold);

        layout.addMold(mold);

        layout.moldById = moldList;
        layout.layoutId = -1000;
        return layout;
    }
}
