/*
 * Image view that applies a fixed color filter to its image drawable while it is touched and
 * clears the filter on UP or CANCEL. The listener returns false, so every event still reaches the
 * view's normal touch handling and clicks work as usual.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalsavel.common.components.NABImageView;

/**
 * Custom Image View that darkens its drawable while it is pressed
 */
public class FzClickableImageView extends NABImageView {
    public FzClickableImageView(Context context) {
        super(context);
        initState();
    }

    public FzClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public FzClickableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState();
    }

    private void initState() {
        setOnTouchListener(touchListener);
    }

    /**
     * This is a field initializer, so it runs right after the super call and is already assigned
     * when the constructors call initState.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ImageView view = (ImageView) v;
                    // The filter goes on the image drawable from getDrawable, not on the
                    // background; with no image set, nothing is tinted.
                    Drawable backgroundDrawable = view.getDrawable();
                    if (backgroundDrawable != null) {
                        backgroundDrawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    }
                    view.invalidate();
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    // Moving out of bounds leaves the filter on until the finger is lifted or the
                    // gesture is cancelled.
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ImageView view = (ImageView) v;
                    Drawable backgroundDrawable = view.getDrawable();
                    if (backgroundDrawable != null) {
                        backgroundDrawable.clearColorFilter();
                    }
                    view.invalidate();
                    break;
                }

            }
            return false;
        }
    };
}
