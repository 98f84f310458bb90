/*
 * Container that stays hidden until show() is called while it holds at least one child. The shown
 * flag makes later calls do nothing, and nothing here clears it.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class TipView extends RelativeLayout {
    Context context;

    boolean shown;

    public TipView(Context context) {
        super(context);
        init();
    }

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setVisibility(View.GONE);
        shown = false;
    }

    public final void show() {
        // A tip with no children stays hidden, even when show() is called.
        if (getChildCount() > 0) {
            if (!shown) {
                shown = true;
                this.setVisibility(View.VISIBLE);
            }
        }
    }
}
