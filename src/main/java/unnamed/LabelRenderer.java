/*
 * Holds a label paint and scale (default 1), a Params holder with those same two fields, and
 * private offset, alpha and flag state.
 */
package unnamed;

import android.graphics.Paint;

public final class LabelRenderer {
    public Paint paint;
    public float scale = 1;

    public static final class Params {
        public Paint paint;
        public float scale = 1;
    }

    private boolean enabled = false;
    private float offsetX = 0;
    private boolean visible = false;
    private float offsetY = 0;
    private boolean clipped = false;
    private float alpha = 1.0f;

}
