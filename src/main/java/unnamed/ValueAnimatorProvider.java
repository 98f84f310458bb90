/*
 * Adapts platform animators to the compat animation interfaces. AnimationWrapper forwards setup
 * and control calls to the wrapped Animator. AnimatorCallbackListener relays end and cancel events
 * to a compat callback and ignores start and repeat.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Supplies fresh 0-to-1 ValueAnimators wrapped as ValueAnimatorCompat and gives view animations a
 * shared interpolator.
 */
final class ValueAnimatorProvider implements AnimatorProvider {
    /**
     * Default interpolator of a plain ValueAnimator, created on first use and reused for every
     * view.
     */
    private TimeInterpolator interpolator;

    @Override
    public final ValueAnimatorCompat emptyValueAnimator() {
        return new AnimationWrapper(ValueAnimator.ofFloat(0.0f, 1.0f));
    }

    @Override
    public final void clearInterpolator(View view) {
        if (interpolator == null) {
            interpolator = new ValueAnimator().getInterpolator();
        }
        // Applies that default to the view's ViewPropertyAnimator, replacing any custom
        // interpolator set on it.
        view.animate().setInterpolator(interpolator);
    }

    /**
     * Frame-value methods work only when the wrapped animator is a ValueAnimator, which
     * emptyValueAnimator always supplies.
     */
    static final class AnimationWrapper implements ValueAnimatorCompat {
        final Animator animator;

        public AnimationWrapper(Animator animator) {
            this.animator = animator;
        }

        @Override
        public final void setTarget(View view) {
            animator.setTarget(view);
        }

        @Override
        public final void addListener(AnimatorListenerCompat callback) {
            // Each call adds a new relay, so adding one callback twice delivers every event twice.
            animator.addListener(new AnimatorCallbackListener(callback, this));
        }

        @Override
        public final void setDuration(long timeMillis) {
            animator.setDuration(timeMillis);
        }

        @Override
        public final void start() {
            animator.start();
        }

        @Override
        public final void cancel() {
            // An Animator cancel fires onAnimationCancel and then onAnimationEnd, so the callback
            // sees onAnimationCancel and then onAnimationEnd.
            animator.cancel();
        }

        @Override
        public final void addUpdateListener(final AnimatorUpdateListenerCompat event) {
            // For other Animator types, no update listener is registered.
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator animation) {
                        // Runs on every animation frame. The wrapper is passed so the listener can
                        // read getAnimatedFraction.
                        event.onAnimationUpdate(AnimationWrapper.this);
                    }
                });
            }
        }

        @Override
        public final float getAnimatedFraction() {
            // Requires a ValueAnimator; any other type makes the cast throw.
            return ((ValueAnimator) animator).getAnimatedFraction();
        }
    }

    /**
     * Keeps the wrapper so that end events can tell the callback which animation finished.
     */
    static final class AnimatorCallbackListener implements Animator.AnimatorListener {
        final AnimatorListenerCompat callback;
        final ValueAnimatorCompat animation;

        public AnimatorCallbackListener(AnimatorListenerCompat callback, ValueAnimatorCompat animation) {
            this.callback = callback;
            this.animation = animation;
        }

        @Override
        public final void onAnimationStart(Animator animator) {
            // No-op
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            callback.onAnimationEnd(animation);
        }

        @Override
        public final void onAnimationCancel(Animator animator) {
            // Cancel reaches the callback without the animation argument, unlike end.
            callback.onAnimationCancel();
        }

        @Override
        public final void onAnimationRepeat(Animator animator) {
            // No-op
        }
    }
}
