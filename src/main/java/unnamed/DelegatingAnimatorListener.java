/*
 * Passes each animator callback on to a wrapped listener when there is one, so subclasses can
 * override only the callbacks they change and callers may wrap null.
 */
package unnamed;

import android.animation.Animator;

public class DelegatingAnimatorListener implements Animator.AnimatorListener {
    /**
     * May be null; every callback checks before forwarding.
     */
    Animator.AnimatorListener delegate;

    public DelegatingAnimatorListener(final Animator.AnimatorListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (delegate != null) {
            delegate.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (delegate != null) {
            delegate.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (delegate != null) {
            delegate.onAnimationCancel(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (delegate != null) {
            delegate.onAnimationRepeat(animation);
        }
    }
}
