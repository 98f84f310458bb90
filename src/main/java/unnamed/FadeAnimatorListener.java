/*
 * When the animation ends, makes the target view visible according to the fixed alpha of 1.0 and
 * resets its layer type to none.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class FadeAnimatorListener extends AnimatorListenerAdapter {
    final float alpha = 1.0f;
    final View targetView;

    public FadeAnimatorListener(final View v) {
        this.targetView = v;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (alpha == 0.f) {
            targetView.setVisibility(View.GONE);
        } else if (alpha == 1.0f) {
            targetView.setVisibility(View.VISIBLE);
        }
        // Drops any layer the view was given for the animation, so it stops rendering through an
        // offscreen buffer.
        targetView.setLayerType(View.LAYER_TYPE_NONE, null);
    }
}
