package unnamed;

import android.animation.ValueAnimator;

/**
 * Stand-in for the support design library's package-private ValueAnimatorCompatImplHoneycombMr1:
 * the {@link AnimatorWrapper.Impl} of API 12 and later, running a framework ValueAnimator.
 */
public class AnimatorWrapperImplSdk12 extends AnimatorWrapper.Impl {

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    @Override
    void start() {
        animator.start();
    }

    @Override
    void cancel() {
        animator.cancel();
    }

    @Override
    boolean isRunning() {
        return animator.isRunning();
    }
}
