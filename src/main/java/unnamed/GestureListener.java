package unnamed;

import android.view.MotionEvent;

/**
 * Listener held by TouchGestureDetector. LongPressTask calls onUp after setting the
 * detector's state to 1.
 */
public interface GestureListener
{
    boolean canHandle();

    /**
     * Called when the finger goes up after a long press.
     *
     * @param e the event that ends the press
     */
    boolean onLongPress(MotionEvent e);

    boolean onDown(MotionEvent e);

    boolean onSingleTap(MotionEvent e);

    boolean onDoubleTap(MotionEvent e);

    boolean onScroll(MotionEvent e);

    boolean onFling(MotionEvent e1, MotionEvent e2);

    void onUp(MotionEvent e);
}
