/*
 * Adds nothing to AnimatorFloatingView except the three standard view constructors, each passing
 * its arguments straight to the matching super constructor, so the class can be built in code or
 * inflated from XML.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TwoButtonFloatViewAnimator extends AnimatorFloatingView {
    public TwoButtonFloatViewAnimator(Context context) {
        super(context);
    }

    public TwoButtonFloatViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoButtonFloatViewAnimator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
