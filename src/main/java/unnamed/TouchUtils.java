/*
 * Touch geometry helpers: one maps screen coordinates into a scaled view's space, the other tests
 * a touch against a rotated rectangle.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import com.zalsavel.fuzel.core.maths.Point;

public final class TouchUtils {

    public static Point screenToViewPoint(View view, float x, float y, float scale) {
        int[] coord = new int[2];
        view.getLocationOnScreen(coord);
        // For example, a view at (100, 200) with a touch at (300, 400) and scale 2 gives (100,
        // 100).
        double currentX = (x - coord[0]) / scale;
        double currentY = (y - coord[1]) / scale;
        return new Point(currentX, currentY);
    }

    public static boolean isPointInRotatedRect(Rect targetRect, float touchX, float touchY,
                                               float rotDegree, float centerX, float centerY) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotDegree, centerX, centerY);
        matrix.postScale(1, 1, centerX, centerY);
        Matrix inverse = new Matrix();
        // The inverted rotation maps the touch back into the rectangle's unrotated frame.
        // Coordinates are truncated to int before the containment check.
        matrix.invert(inverse);
        float newX[] = {touchX, touchY};
        inverse.mapPoints(newX);
        return targetRect.contains((int) newX[0], (int) newX[1]);
    }
}
