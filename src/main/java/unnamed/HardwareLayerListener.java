/*
 * Gives a view a hardware layer for the length of an animation and removes it on end or cancel; a
 * repeat changes nothing. The view is held weakly, so each callback does nothing once the view has
 * been collected.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;

import java.lang.ref.WeakReference;

public class HardwareLayerListener implements Animator.AnimatorListener {
    private WeakReference<View> viewRef;

    public HardwareLayerListener(final View view) {
        this.viewRef = new WeakReference<>(view);
    }

    private View getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        final View v = getView();
        if (v != null) {
            v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        final View v = getView();
        if (v != null) {
            v.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Cancel resets the layer as well; without this, a cancelled animation would leave the view on
     * a hardware layer.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        final View v = getView();
        if (v != null) {
            v.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
