/*
 * Scales a rect's edges by a factor and measures the gap on each side between nested rects.
 */
package unnamed;

import android.graphics.RectF;

public final class RectUtils {
    public static RectF scaleRect(RectF rect, float scale) {
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }

    /**
     * Positive when inner lies inside: outer 0,0,100,100 and inner 10,5,90,95 give 10,5,10,5.
     */
    public static Padding computeInset(RectF outer, RectF inner) {
        return new Padding(
                inner.left - outer.left,
                inner.top - outer.top,
                outer.right - inner.right,
                outer.bottom - inner.bottom
        );
    }
}
