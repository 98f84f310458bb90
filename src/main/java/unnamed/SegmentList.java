/*
 * Growable list of line segments. addSegment recreates the list if the public field was set to
 * null.
 */
package unnamed;

import com.zalsavel.fuzel.core.maths.LineSegment;

import java.util.ArrayList;
import java.util.List;

public final class SegmentList {

    public List<LineSegment> segments = new ArrayList<>();

    public final void addSegment(LineSegment segment) {
        if (segments == null) {
            segments = new ArrayList<>();
        }

        segments.add(segment);
    }
}
