package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class DefaultAnimatorProvider implements AnimatorProvider {
    @Override
    public final RendererListener getBinding() {
        return new DefaultAnimator();
    }

    @Override
    public final void bind(View view) {
    }

    /**
     * Time based animator that reports its progress to frame listeners
     * about every 16ms until its duration has elapsed
     */
    static final class DefaultAnimator implements RendererListener {
        View targetView;
        List<Callback> updateListeners;
        List<ImageEventListener> frameListeners;
        long duration;
        float fraction;
        long startTime;

        private boolean started;
        private boolean ended;

        public DefaultAnimator() {
            updateListeners = new ArrayList<>();
            frameListeners = new ArrayList<>();
            duration = 200; // ~200ms
            fraction = 0;

            started = false;
            ended = false;
        }

        @Override
        public final void onView(View target) {
            targetView = target;
        }

        @Override
        public final void onSurface(Callback listener) {
            updateListeners.add(listener);
        }

        @Override
        public final void onTick(long deltaTime) {
            // Before onStart, a tick value replaces the 200ms default duration. Later ticks are
            // ignored.
            if (!started) this.duration = deltaTime;
        }

        @Override
        public final void onStart() {
            // Runs once per instance. started is never reset, so the animator cannot be started
            // again.
            if (started) return;
            started = true;

            for (int i = updateListeners.size() - 1; i >= 0; i--)
                updateListeners.get(i);

            fraction = 0;

            startTime = targetView.getDrawingTime();
            // The first frame is posted after 16ms (1000/60 in integer math).
            targetView.postDelayed(frameRunnable, 1000 / 60);
        }

        void notifyUpdateListeners() {
            for (int i = updateListeners.size() - 1; i >= 0; i--)
                updateListeners.get(i).accept(this);
        }

        @Override
        public final void onStop() {
            // Runs once. Listeners are reset only if the animation had started, and then all of
            // them are notified.
            if (ended) return;
            ended = true;

            if (started) targetView.removeCallbacks(frameRunnable);
            if (started)
                for (int i = updateListeners.size() - 1; i >= 0; i--)
                    updateListeners.get(i).reset();

            notifyUpdateListeners();
        }

        @Override
        public final void onEvent(ImageEventListener listener) {
            frameListeners.add(listener);
        }

        @Override
        public final float getProgress() {
            return fraction;
        }

        /**
         * Compute the progress from the real time elapsed since this animation was started
         * so that we have a smooth motion in our effect
         */
        Runnable frameRunnable = new Runnable() {
            @Override
            public final void run() {
                // The fraction is elapsed time over duration: 50ms into a 200ms run gives 0.25.
                float frameFraction = (targetView.getDrawingTime() - startTime) / (1f * duration); // The current time of this frame / total duration
                // Clamped to 1 when time runs out or the view has been detached, which ends the
                // frame loop.
                fraction = frameFraction > 1 || targetView.getParent() == null ? 1 : frameFraction;

                for (int i = frameListeners.size() - 1; i >= 0; i--)
                    frameListeners.get(i).onEvent(DefaultAnimator.this);

                // Frame listeners have already seen the final fraction of 1 before update
                // listeners are notified.
                if (fraction >= 1)
                    notifyUpdateListeners();
                else
                    targetView.postDelayed(frameRunnable, 1000 / 60); // 60FPS
            }
        };
    }
}
