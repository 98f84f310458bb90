package com.zalsavel.common.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

/**
 * The message a list shows in its place while it has nothing to show, such as "no pack found":
 * centred grey text in the app's font.
 */
public class NABPlaceholderView extends NABTextView {

    public NABPlaceholderView(Context context) {
        super(context);
        initView();
    }

    public NABPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NABPlaceholderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
    }
}
