/*
 * Pairs a bitmap with the paint used to draw it; the nested Builder copies its two public fields
 * into a new instance on build.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;

public final class BitmapPaint {
    public Bitmap bitmap;
    public Paint paint;

    public static final class Builder {
        public final BitmapPaint build() {
            BitmapPaint bitmapPaint = new BitmapPaint();
            bitmapPaint.paint = paint;
            bitmapPaint.bitmap = bitmap;
            return bitmapPaint;
        }

        public Bitmap bitmap;
        public Paint paint;
    }
}
