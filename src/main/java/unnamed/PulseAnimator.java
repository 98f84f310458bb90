/*
 * Moves the public progress value up from 0 to scale and back down again on the view's message
 * queue, invalidating the view on each frame so its drawing can read progress. start() posts this
 * runnable; each run derives progress from animation time over 3000 ms and reposts itself every 16
 * ms, and at each end advance() restarts the clock and flips direction.
 */
package unnamed;

import android.view.View;
import android.view.animation.AnimationUtils;

public final class PulseAnimator implements Runnable {
    private View view;

    private boolean reversed = false;
    private boolean looping = false;
    private long startTime;
    public float progress = 0;
    public boolean animating = false;
    private int durationMs = 3000;
    private int mode;
    private int repeatCount;
    protected float scale = 1f;
    private int frameDelayMs = 1000 / 60; // 60FPS

    public PulseAnimator(final View view) {
        this.view = view;
    }

    public final void setPeakScale() {
        this.scale = 1.3f;
    }

    public final void start() {
        // animating keeps a second start from posting a parallel frame loop.
        if (animating) return;
        animating = true;
        looping = true;
        mode = 2;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        view.post(this);
    }

    @Override
    public final void run() {
        // Progress grows by 1 per 3000 ms, so a half with scale 1.3 lasts 3900 ms; reversed with
        // scale 1.3, 1500 ms in gives 1.3 - 0.5 = 0.8.
        progress = (AnimationUtils.currentAnimationTimeMillis() - startTime) / (durationMs * 1f);
        if (reversed) progress = scale - progress;
        boolean thisIterationFinished = (reversed && progress < 0) || (!reversed && progress > scale);
        if (thisIterationFinished) {
            if (looping) {
                advance();
            } else {
                repeatCount--;
                if (repeatCount > 0) {
                    advance();
                } else {
                    view.removeCallbacks(this);
                    progress = 0;
                    view.invalidate();
                    animating = false;
                }
            }
        } else {
            view.postDelayed(this, frameDelayMs);
            view.invalidate();
        }
    }

    private void advance() {
        startTime = AnimationUtils.currentAnimationTimeMillis();
        if (mode == 1) progress = 0;
        else {
            progress = reversed ? 0 : scale;
            reversed = !reversed;
        }
        view.postDelayed(this, frameDelayMs);
        view.invalidate();
    }
}
