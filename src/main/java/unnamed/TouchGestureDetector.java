/*
 * Holds the touch state shared during gesture detection. This covers the listener, a state code
 * that reset sets to 0 and LongPressTask sets to 1, the down and last points, the pointer indices,
 * and a scheduled long-press future with its executor. The touch slop and long-press timeout are
 * read from ViewConfiguration once, in the constructor.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class TouchGestureDetector {
    private static final String TAG = TouchGestureDetector.class.getSimpleName();

    public GestureListener listener;

    public int state;
    public final float touchSlopSquared;
    public MotionEvent downEvent;
    public PointF downPoint;
    public PointF lastPoint;
    public final int longPressTimeout;
    public int firstPointerIndex;
    public ScheduledExecutorService executor;
    public ScheduledFuture longPressFuture;

    public int secondPointerIndex;

    public TouchGestureDetector(Context ctx, GestureListener listener) {
        this.listener = listener;

        final ViewConfiguration configuration = ViewConfiguration.get(ctx);
        final float slop = configuration.getScaledTouchSlop();
        // Stored squared so a squared distance can be compared without a square root, so a slop of
        // 8 px becomes 64.
        this.touchSlopSquared = slop * slop;
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();

        reset();
    }

    public final void reset() {
        // Pending work is cancelled first, so a long press that is still waiting cannot set state
        // to 1 after this reset.
        cancelPending();
        state = 0;
        downPoint = null;
        lastPoint = null;
    }

    public final void cancelPending() {
        if (longPressFuture != null) {
            longPressFuture.cancel(true);
            longPressFuture = null;
        }
        // The executor is shut down and dropped, so scheduling the next long press needs a new
        // one.
        if (executor != null && !executor.isShutdown()) executor.shutdownNow();
        executor = null;
    }
}
