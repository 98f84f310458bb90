/*
 * Runs when the long-press delay expires. It moves the detector into state 1, passes the original
 * down event to the listener, and then clears the detector's pending future.
 */
package unnamed;

import android.view.MotionEvent;

public final class LongPressTask implements Runnable {
    final TouchGestureDetector detector;
    final MotionEvent event;

    public LongPressTask(TouchGestureDetector detector, MotionEvent event) {
        this.detector = detector;
        this.event = event;
    }

    @Override
    public final void run()
    {
        // enter the long press state
        detector.state = 1;
        if (detector.listener != null)
        {
            detector.listener.onUp(event);
        }
        detector.longPressFuture = null;
    }
}
