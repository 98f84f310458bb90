package com.zalsavel.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view over the camera preview that follows two-finger pinches and reports the
 * distance between the fingers as the pinch starts, moves and ends.
 */
public class NABPinchZoomOverlayView extends View {

    public interface PinchListener {
        void onPinchStart(float distance);

        void onPinchMove(float distance);

        void onPinchEnd(float distance);
    }

    /**
     * Flipped by the owner at each shot; a pinch running when it flips ends there, so the next
     * one starts from the new zoom.
     */
    public boolean decisiveSession;

    private PinchListener listener;
    private boolean pinching;
    private float lastDistance;

    public NABPinchZoomOverlayView(Context context) {
        super(context);
    }

    public NABPinchZoomOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NABPinchZoomOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(PinchListener listener) {
        this.listener = listener;
    }

    public void setDecisiveSession(boolean decisiveSession) {
        if (this.decisiveSession != decisiveSession) {
            endPinch();
        }
        this.decisiveSession = decisiveSession;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    lastDistance = distance(event);
                    if (listener != null) {
                        listener.onPinchStart(lastDistance);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    lastDistance = distance(event);
                    if (listener != null) {
                        listener.onPinchMove(lastDistance);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endPinch();
                return true;
            default:
                // Taking the first finger's down lets the second one arrive here
                return true;
        }
    }

    private void endPinch() {
        if (pinching) {
            pinching = false;
            if (listener != null) {
                listener.onPinchEnd(lastDistance);
            }
        }
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
