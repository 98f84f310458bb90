package unnamed;

import android.graphics.Paint;

public abstract class PaintHolder {
    public Paint paint;

    /**
     * paint must be assigned first, or this throws NullPointerException.
     */
    public void reset() {
        paint.reset();
    }
}
