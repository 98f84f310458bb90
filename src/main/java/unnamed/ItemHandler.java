/*
 * Exposes a hit-testable item's bitmap entry, id, visible rectangle and rotation, plus reset and
 * an animation-target callback.
 */
package unnamed;

import android.graphics.Rect;

public interface ItemHandler {

    BitmapEntry getEntry();

    String getItemId();

    Rect getTargetVisibleRect();

    void setHandlerCallback(AnimationTarget callback);

    float getTargetRotation();

    boolean hitTest(float angle, float rotation, float x, float y);

    void resetState();

}
