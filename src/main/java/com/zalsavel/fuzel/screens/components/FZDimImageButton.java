/*
 * Button whose background drawable is tinted with a highlight color from the moment a finger goes
 * down until it is lifted or the gesture is cancelled. The highlight color and an optional
 * background resource come from layout attributes in init, or later from
 * setBackgroundColorHighlight and setIconResource. onTouchEvent takes the place of Button's own
 * touch handling. DOWN applies the filter, UP or CANCEL clears it through resetColorFilter, and UP
 * also calls performClick when the lift point lies inside the view.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.zalsavel.fuzel.app.R;

import unnamed.AppTypefaces;

/**
 * Custom button that applies a highlight color filter to its background while pressed
 */
public class FZDimImageButton extends Button {

    /**
     * Background drawable resource id, or -1 when none was given; init skips setBackgroundResource
     * only when it is -1.
     */
    private int iconResource;
    /**
     * Holds a resolved color, not a resource id. It is 0 when unset, and a color of 0 under
     * SRC_ATOP leaves the background unchanged.
     */
    private int highlightColor;

    public FZDimImageButton(Context context) {
        super(context);
        init(context, null);
    }

    public FZDimImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FZDimImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)  {
        if (attrs != null) {
            Resources res = context.getResources();
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FZDimImageButton);

            // Index 2 is read as a resource reference and resolved to a color on the next line, so
            // an unset attribute yields 0.
            highlightColor = attributes.getResourceId(2, -1);
            highlightColor = highlightColor != -1 ? res.getColor(highlightColor) : 0;

            iconResource = attributes.getResourceId(1, -1);

            attributes.recycle();
        } else {
            highlightColor = 0;
            iconResource = -1;
        }

        if (iconResource != -1) {
            setBackgroundResource(iconResource);
        }

        // setTextAppearance runs after setTextColor, so any text color defined by that style
        // replaces black.
        setTextColor(Color.BLACK);
        setTextAppearance(context, R.style.BorderButtonTextAppearance);
        setTypeface(AppTypefaces.getInstance().getMediumTypeface(context));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (!isEnabled()) {
            result = false;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Drawable backgroundDrawable = getBackground();
                    if (backgroundDrawable != null) {
                        // mutate gives this view its own drawable state, so the filter does not
                        // tint other drawables loaded from the same resource.
                        backgroundDrawable.mutate().setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
                    }

                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    resetColorFilter();
                    break;
                case MotionEvent.ACTION_UP: {
                    resetColorFilter();
                    // The click fires only when the finger is lifted inside the button.
                    float x = event.getX();
                    float y = event.getY();
                    // Example: on a 100x40 button, a lift at x=-3 or x=100 triggers no click,
                    // while any x in 0..99 with y in 0..39 does.
                    if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight()) {
                        performClick();
                    }
                    break;
                }
            }
        }
        // Every event on an enabled button returns true, MOVE included, so the later UP is
        // delivered here; a disabled button returns false.
        return result;
    }

    private void resetColorFilter() {
        Drawable backgroundDrawable = getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.clearColorFilter();
        }

        invalidate();
    }

    public void setIconResource(int resId) {
        this.iconResource = resId;
        setBackgroundResource(resId);
    }

    public void setBackgroundColorHighlight(int color) {
        this.highlightColor = color;
    }
}
