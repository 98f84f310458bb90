/*
 * Lets animations refresh, show or hide a view, grab its bitmap and find its centre in parent
 * coordinates.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.zalsavel.fuzel.core.maths.Point;

public interface AnimationTarget {
    void refresh();

    void setVisibleState(boolean visible);

    View getAnimTargetView();

    Bitmap getTargetBitmap();

    Point getTargetCenterParentCoordinate();
}
