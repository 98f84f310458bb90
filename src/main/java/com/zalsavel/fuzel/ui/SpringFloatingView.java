/*
 * Abstract floating view that holds a pair of rebound springs with their listeners and a 0-to-1
 * start and end range.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

public abstract class SpringFloatingView extends BaseFloatingView {
    protected Spring springX, springY;
    protected SpringListener springListenerX, springListenerY;
    protected float startValue = 0f, endValue = 1f;

    public SpringFloatingView(Context context) {
        super(context);
    }

    public SpringFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // onEvent runs after the base class has finished initialising, so subclasses build their
        // springs and listeners once the context setup is done.
        onEvent();
    }

    abstract protected void onEvent();
}
