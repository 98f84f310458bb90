/*
 * Holds a size plus an inner and an outer rectangle as plain public fields.
 */
package unnamed;

import android.graphics.RectF;

public final class PhotoBounds {
    public SizeF size;
    public RectF innerRect;
    public RectF outerRect;
}
