package unnamed;

import android.view.MotionEvent;

/**
 * Listener held by TouchGestureDetector. LongPressTask calls onLongPress after setting the
 * detector's state to 1.
 */
public interface GestureListener
{
    boolean canHandle();

    /**
     * Called when a long press is detected.
     *
     * @param e the event that started the press
     */
    void onLongPress(MotionEvent e);

    boolean onDown(MotionEvent e);

    boolean onSingleTap(MotionEvent e);

    boolean onDoubleTap(MotionEvent e);

    boolean onScroll(MotionEvent e);

    boolean onFling(MotionEvent e1, MotionEvent e2);

    boolean onUp(MotionEvent e);
}
