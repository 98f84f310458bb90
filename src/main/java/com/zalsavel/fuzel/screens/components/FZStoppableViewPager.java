/*
 * ViewPager that can ignore touch gestures, so paging by swipe can be switched on and off. Only
 * the touch methods are overridden, so page changes made in code are not affected.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be disabled
 */
public class FZStoppableViewPager extends ViewPager {

    /**
     * Set to true by both constructors.
     */
    private boolean swipeEnabled;

    public FZStoppableViewPager(Context context) {
        super(context);
        swipeEnabled = true;
    }

    public FZStoppableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is disabled, returning false means the pager neither takes events from its
        // children nor consumes them itself.
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Sets whether viewpager swiping should be enabled or not
     *
     * @param enabled true to allow swiping
     */
    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

}
