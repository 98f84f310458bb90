/*
 * Horizontal scroll view whose touch scrolling can be switched off with setScrollable.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Allows us to lock the horizontal scroll view
 */
public class StoppableHorizontalScrollView extends HorizontalScrollView {
    private boolean scrollable = true;

    public StoppableHorizontalScrollView(Context context) {
        super(context);
    }

    public StoppableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoppableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While scrolling is off, every event is reported as handled without reaching the scroll
        // logic. Returning true on the down event keeps the later moves of that gesture coming
        // here, where they are swallowed too.
        return scrollable ? super.onTouchEvent(ev) : true;
    }


}
