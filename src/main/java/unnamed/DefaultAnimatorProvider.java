/*
 * Hands out time-based animators bound to a target view. A DefaultAnimator collects end and update
 * listeners and a duration, and start() posts a frame runnable on the target; each frame derives
 * the fraction from the view's drawing time, notifies the update listeners, then either reposts
 * itself or notifies the end listeners. setTarget must be called before start(), which reads the
 * target's drawing time and posts on it. clearInterpolator leaves the view untouched.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class DefaultAnimatorProvider implements AnimatorProvider {
    @Override
    public final ValueAnimatorCompat emptyValueAnimator() {
        return new DefaultAnimator();
    }

    @Override
    public final void clearInterpolator(View view) {
    }

    /**
     * Time based animator that reports its progress to frame listeners
     * about every 16ms until its duration has elapsed
     */
    static final class DefaultAnimator implements ValueAnimatorCompat {
        View targetView;
        List<AnimatorListenerCompat> listeners;
        List<AnimatorUpdateListenerCompat> updateListeners;
        long duration;
        float fraction;
        long startTime;

        /**
         * started blocks a second start and freezes the duration; ended makes cancel run at most
         * once.
         */
        private boolean started;
        private boolean ended;

        public DefaultAnimator() {
            listeners = new ArrayList<>();
            updateListeners = new ArrayList<>();
            duration = 200; // ~200ms
            fraction = 0;

            started = false;
            ended = false;
        }

        @Override
        public final void setTarget(View target) {
            targetView = target;
        }

        @Override
        public final void addListener(AnimatorListenerCompat listener) {
            listeners.add(listener);
        }

        @Override
        public final void setDuration(long duration) {
            // Before start, the given duration replaces the 200ms default. Later calls are
            // ignored.
            if (!started) this.duration = duration;
        }

        @Override
        public final void start() {
            if (started) return;
            started = true;

            for (int i = listeners.size() - 1; i >= 0; i--)
                listeners.get(i);

            fraction = 0;

            startTime = targetView.getDrawingTime();
            // 1000 / 60 is integer division, so frames are posted every 16 ms.
            targetView.postDelayed(frameRunnable, 1000 / 60);
        }

        void notifyEnd() {
            // Listeners are notified from the last added to the first.
            for (int i = listeners.size() - 1; i >= 0; i--)
                listeners.get(i).onAnimationEnd(this);
        }

        @Override
        public final void cancel() {
            if (ended) return;
            ended = true;

            // Callbacks are removed only once a frame was posted, so cancelling before start needs
            // no target; end listeners are still told.
            if (started) targetView.removeCallbacks(frameRunnable);
            if (started)
                for (int i = listeners.size() - 1; i >= 0; i--)
                    listeners.get(i).onAnimationCancel();

            notifyEnd();
        }

        @Override
        public final void addUpdateListener(AnimatorUpdateListenerCompat listener) {
            updateListeners.add(listener);
        }

        @Override
        public final float getAnimatedFraction() {
            return fraction;
        }

        /**
         * Compute the progress from the real time elapsed since this animation was started
         * so that we have a smooth motion in our effect
         */
        Runnable frameRunnable = new Runnable() {
            @Override
            public final void run() {
                // For example, with the 200 ms default and 50 ms elapsed, this gives 0.25.
                float frameFraction = (targetView.getDrawingTime() - startTime) / (1f * duration); // The current time of this frame / total duration
                // Past the duration, or once the view is detached, the fraction is pinned at 1 so
                // this frame ends the animation.
                fraction = frameFraction > 1 || targetView.getParent() == null ? 1 : frameFraction;

                for (int i = updateListeners.size() - 1; i >= 0; i--)
                    updateListeners.get(i).onAnimationUpdate(DefaultAnimator.this);

                // Update listeners see the final fraction of 1 before the end listeners run.
                if (fraction >= 1)
                    notifyEnd();
                else
                    targetView.postDelayed(frameRunnable, 1000 / 60); // 60FPS
            }
        };
    }
}
