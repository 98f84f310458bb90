/*
 * Square image view: NABImageView measures normally first, then the height from that pass is
 * replaced by the width, so the height spec the layout passed has no effect on the final size.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * NABImageView whose height always equals its measured width.
 */
public class NABSquaredImageView extends NABImageView {

    public NABSquaredImageView(Context context) {
        super(context);
    }

    public NABSquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NABSquaredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width from the superclass pass, e.g. 240 under an EXACTLY 240 spec, which makes the view
        // 240 by 240.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
