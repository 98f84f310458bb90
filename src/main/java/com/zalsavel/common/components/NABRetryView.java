/*
 * Lays out an icon above a grey caption, both centred in a vertical column. Each constructor calls
 * the same builder, so the view looks the same whether it is created in code or inflated from a
 * layout.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsavel.fuzel.app.R;

/**
 * Shown where loading failed: the error icon over a "Retry" caption. The whole view is the
 * button; its owner sets the click listener.
 */
public class NABRetryView extends LinearLayout {

    public NABRetryView(Context context) {
        super(context);
        initView(context);
    }

    public NABRetryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NABRetryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Being clickable lets a press anywhere on the view, including the space around the icon
        // and the caption, reach the owner's click listener.
        setClickable(true);

        // The icon and the caption are local to this method and are never referenced again, so the
        // view's content cannot be changed after construction.
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_loading_error);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        NABTextView caption = new NABTextView(context);
        caption.setText(R.string.retry);
        caption.setTextColor(Color.GRAY);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        caption.setGravity(Gravity.CENTER);
        addView(caption, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
