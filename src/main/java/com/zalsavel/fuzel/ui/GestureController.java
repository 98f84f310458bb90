/*
 * Turns one-finger drags into stepwise integer changes of a horizontal or vertical value, each
 * kept inside its own min/max range. A GestureDetector feeds onScroll, which ignores movement
 * inside touchThreshold. The first real movement locks the gesture to its dominant axis, and each
 * further 20 pixels along that axis changes the value by one step and reports it to the
 * ScrollListener. On release, the lock is cleared and onScrollEnd is reported. A timer then posts
 * onWaitElapsed after waitTimeout milliseconds unless a new drag cancels it first.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.GeometryMath;

public class GestureController extends View implements
        GestureDetector.OnGestureListener
{

    //=======================================================================
    // CONSTANTS
    //=======================================================================
    public static enum ScrollMode
    {
        HORIZONTAL,
        VERTICAL,
        BOTH,

        NONE
    }

    /**
     * Pixels of travel per one-step value change; also the minimum travel along the locked axis
     * before any change is applied.
     */
    private static final int VALUE_CHANGE_THRESHOLD = 20;

    private int horizontalValue;
    private int horizontalMinValue;
    private int horizontalMaxValue;

    private int verticalValue;
    private int verticalMinValue;
    private int verticalMaxValue;

    /**
     * Minimum distance in pixels from the gesture's down point before onScroll does anything.
     */
    private float touchThreshold;

    /**
     * Volatile because the timer thread clears it while the UI thread reads and replaces it;
     * non-null means a wait is pending.
     */
    private volatile Timer waitTimer;
    /**
     * Delay in milliseconds between a release and onWaitElapsed.
     */
    private int waitTimeout;

    //object for gesture detector
    private GestureDetector gestureDetector;

    //scroll mode lock
    private boolean modeLocked;

    //current scroll mode
    private ScrollMode currentMode;

    //supported scroll mode
    private ScrollMode supportedMode;

    //last touch point used for value changes
    private PointF lastPoint;

    //scroll event listener
    private ScrollListener listener;


    /**
     * Constructor
     * @param context       application context
     */
    public GestureController(Context context) {
        super(context);

        this.init(context);
    }

    /**
     * Constructor
     * @param context       application context
     * @param attrs         attributes
     */
    public GestureController(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init(context);
    }

    /**
     * Constructor
     * @param context       application context
     * @param attrs         attributes
     * @param defStyle      base style
     */
    public GestureController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.init(context);
    }

    /**
     * Initialization
     * @param context       application context
     */
    private void init(Context context) {
        // Defaults: a 3000 ms wait, ranges 0..100 with both values at 0, and a 20 px touch
        // threshold.
        this.waitTimeout = 3000;
        this.horizontalMinValue = 0;
        this.horizontalMaxValue = 100;
        this.horizontalValue = 0;
        this.verticalMinValue = 0;
        this.verticalValue = 0;
        this.verticalMaxValue = 100;
        this.touchThreshold = 20.0f;

        this.gestureDetector = new GestureDetector(context, this);
        // With long press off, holding still before dragging still produces onScroll calls.
        this.gestureDetector.setIsLongpressEnabled(false);
        this.modeLocked = false;
        // currentMode starts as BOTH, which onScrollEnd reports for a release before any locked
        // scroll. supportedMode is left null, so no start or value change is reported and no wait
        // starts until setSupportedMode is called.
        this.currentMode = ScrollMode.BOTH;
    }

    /**
     * Stores the value without clamping it to the min/max range; the listener is told only when
     * informListener is true.
     */
    public void setHorizontalValue(int value, boolean informListener, boolean forward) {
        this.horizontalValue = value;
        if (informListener && this.listener != null) {
            this.listener.onValueChanged(ScrollMode.HORIZONTAL, value);
        }
    }

    public void setHorizontalMinValue(int value) {
        this.horizontalMinValue = value;
    }

    public void setHorizontalMaxValue(int value) {
        this.horizontalMaxValue = value;
    }

    public int getHorizontalValue() {
        return this.horizontalValue;
    }

    public int getHorizontalMinValue() {
        return this.horizontalMinValue;
    }

    public int getHorizontalMaxValue() {
        return this.horizontalMaxValue;
    }

    /**
     * Same as setHorizontalValue for the vertical axis: no clamping, and the listener is notified
     * only on request.
     */
    public void setVerticalValue(int value, boolean informListener, boolean forward) {
        this.verticalValue = value;
        if (informListener && this.listener != null) {
            this.listener.onValueChanged(ScrollMode.VERTICAL, value);
        }
    }

    public void setVerticalMinValue(int value) {
        this.verticalMinValue = value;
    }

    public void setVerticalMaxValue(int value) {
        this.verticalMaxValue = value;
    }

    public int getVerticalValue() {
        return this.verticalValue;
    }

    public int getVerticalMinValue() {
        return this.verticalMinValue;
    }

    public int getVerticalMaxValue() {
        return this.verticalMaxValue;
    }

    public void setTouchThreshold(float value) {
        this.touchThreshold = value;
    }

    public float getTouchThreshold() {
        return this.touchThreshold;
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    public ScrollMode getSupportedMode() {
        return supportedMode;
    }

    public void setSupportedMode(ScrollMode supportedMode) {
        this.supportedMode = supportedMode;
    }

    public int getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(int waitTimeout) {
        this.waitTimeout = waitTimeout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, so its scroll callbacks run before the release
        // handling below.
        this.gestureDetector.onTouchEvent(event);

        // Release is reported on every lift, including a tap with no scroll, using the mode the
        // last locked gesture left.
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            if(this.listener != null)
            {
                this.listener.onScrollEnd(this.currentMode);
            }

            // Unlock and forget the reference point so the next gesture picks its axis afresh.
            this.modeLocked = false;
            this.lastPoint = null;

            // A wait starts only when none is pending and the last mode is supported.
            if(waitTimer == null &&
               (this.supportedMode == ScrollMode.BOTH || this.supportedMode == this.currentMode)) {
                final Timer timer = new Timer();
                this.waitTimer = timer;
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the Timer's thread: cancelling its own Timer ends that thread,
                        // and the listener call is posted back to the view's UI thread.
                        // currentMode is read when the posted runnable runs.
                        timer.cancel();
                        waitTimer = null;
                        post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(listener != null)
                                {
                                    listener.onWaitElapsed(currentMode);
                                }
                            }
                        });
                    }
                }, this.waitTimeout);
            }
        }

        // Always consuming, including on the down event, keeps the rest of the gesture coming to
        // this view whatever the detector returned.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A disabled listener stops all handling here, including the cancelling of a pending wait.
        if(this.listener != null && !this.listener.isEnabled())
        {
            return false;
        }

        //touch point is too near on the effective area
        if(GeometryMath.distanceCoords(e1.getX(), e1.getY(), e2.getX(), e2.getY()) < this.touchThreshold) {
            // Consumed but ignored; the distance is measured from the down event, not from the
            // previous move.
            return true;
        }

        //cancel the wait timer
        Timer pendingTimer = this.waitTimer;
        // Real movement cancels any pending wait, so onWaitElapsed does not fire during the drag.
        if(pendingTimer != null) {
            pendingTimer.cancel();
        }
        this.waitTimer = null;


        //horizontal and vertical scroll movement difference
        float hd = Math.abs(e2.getX() - e1.getX());
        float vd = Math.abs(e2.getY() - e1.getY());


        //select scroll mode
        if(!this.modeLocked) {
            this.modeLocked = true;
            // The dominant axis is chosen once per gesture, and ties go to VERTICAL, as with hd 30
            // and vd 30.
            this.currentMode = (hd > vd) ? ScrollMode.HORIZONTAL : ScrollMode.VERTICAL;

            //start scrolling in current mode
            if(this.supportedMode == ScrollMode.BOTH || this.currentMode == this.supportedMode) {
                if(this.listener != null) {
                    this.listener.onScrollStart(this.currentMode);
                }
            }
        }

        else {
            //if current scroll mode is supported
            if(this.supportedMode == ScrollMode.BOTH || this.currentMode == this.supportedMode) {

                // The first scroll after locking only records the reference point, so movement up
                // to it does not change any value.
                if(this.lastPoint == null) {
                    this.lastPoint = new PointF(e2.getX(), e2.getY());
                    return true;
                }

                float xd = e2.getX() - this.lastPoint.x;
                float yd = e2.getY() - this.lastPoint.y;

                // Upward moves raise the vertical value, one step per full 20 px, truncated toward
                // zero. Example: value 50 and yd -45 give 50 - (-2) = 52. The leftover 5 px is
                // dropped because lastPoint moves to the current point.
                if(this.currentMode == ScrollMode.VERTICAL && Math.abs(yd) >= this.VALUE_CHANGE_THRESHOLD) {
                    int tempValue = this.verticalValue - (int)(yd / this.VALUE_CHANGE_THRESHOLD);
                    // A result at or past a bound is clamped and still reported, so a drag pushing
                    // past the limit repeats onValueChanged with the same bound.
                    if(tempValue >= this.verticalMaxValue)
                    {
                        tempValue = this.verticalMaxValue;
                        this.setVerticalValue(tempValue, true, this.verticalValue <= tempValue);
                    }
                    else if(tempValue <= this.verticalMinValue)
                    {
                        tempValue = this.verticalMinValue;
                        this.setVerticalValue(tempValue, true, this.verticalValue <= tempValue);
                    }
                    else if(tempValue != this.verticalValue)
                    {
                        this.setVerticalValue(tempValue, true, this.verticalValue <= tempValue);
                    }
                    // The reference point moves only when a step was applied, so slow movement
                    // adds up until it reaches 20 px.
                    this.lastPoint.set(e2.getX(), e2.getY());
                }
                else if(this.currentMode == ScrollMode.HORIZONTAL && Math.abs(xd) >= this.VALUE_CHANGE_THRESHOLD) {
                    // Rightward moves raise the horizontal value; for example, value 10 and xd 65
                    // give 10 + 3 = 13.
                    int tempValue = this.horizontalValue + (int)(xd / this.VALUE_CHANGE_THRESHOLD);
                    if(tempValue >= this.horizontalMaxValue)
                    {
                        tempValue = this.horizontalMaxValue;
                        this.setHorizontalValue(tempValue, true, this.horizontalValue <= tempValue);
                    }
                    else if(tempValue <= this.horizontalMinValue)
                    {
                        tempValue = this.horizontalMinValue;
                        this.setHorizontalValue(tempValue, true, this.horizontalValue <= tempValue);
                    }
                    else if(tempValue != this.horizontalValue)
                    {
                        this.setHorizontalValue(tempValue, true, this.horizontalValue <= tempValue);
                    }
                    this.lastPoint.set(e2.getX(), e2.getY());
                }
            }
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * onScrollStart fires once per gesture when the locked axis is supported and onValueChanged
     * fires for each applied step. onScrollEnd fires on each release and onWaitElapsed fires on
     * the UI thread after the wait. isEnabled gates all of onScroll.
     */
    public interface ScrollListener {
        public void onScrollStart(ScrollMode mode);
        public void onValueChanged(ScrollMode mode, int value);
        public void onScrollEnd(ScrollMode mode);
        public void onWaitElapsed(ScrollMode mode);

        public boolean isEnabled();
    }
}
