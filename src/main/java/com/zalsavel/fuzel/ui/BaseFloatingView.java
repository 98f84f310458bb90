/*
 * Abstract RelativeLayout base holding a context plus interactive and highlighted flags, both
 * false by default.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** Represents a floating View **/
public abstract class BaseFloatingView extends RelativeLayout {

    public static interface Listener {
        void onEvent();
    }

    /**
     * Listener that does nothing, for places that need a listener but no reaction.
     */
    public static class EmptyListener implements Listener {
        @Override
        public void onEvent() {
            // Empty
        }
    }

    protected boolean isInteractive = false;
    protected boolean isHighlighted = false;
    protected Context context;

    /**
     * No constructor here calls initContext, so context stays null until a subclass calls it, as
     * AnimatorFloatingView does.
     */
    public BaseFloatingView(Context context) {
        super(context);
    }

    public BaseFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void initContext(Context context) {
        this.context = context;
    }


}
