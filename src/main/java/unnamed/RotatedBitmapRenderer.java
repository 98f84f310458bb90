/*
 * Draws a whole bitmap scaled into a rect and rotated by the given degrees about that rect's
 * centre, with smoothing on. The canvas is saved and restored around the draw, so the rotation
 * does not carry into later drawing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class RotatedBitmapRenderer extends PaintHolder {
    public static void drawRotatedBitmap(Canvas canvas, Bitmap bitmap, RectF rectF, float degrees, Paint paint) {
        int saveCount = canvas.save(31);
        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.rotate(degrees, rectF.centerX(), rectF.centerY());
        if (paint == null)
            paint = new Paint();
        // A caller's paint is changed in place, so its anti-alias, filter and dither flags stay on
        // after the call.
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(bitmap, null, rectF, paint);
        canvas.rotate(-degrees, rectF.centerX(), rectF.centerY());
        canvas.restoreToCount(saveCount);
    }
}
