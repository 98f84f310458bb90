/*
 * Button that fills itself with an overlay color while a touch stays inside its bounds, and clicks
 * when that touch ends inside. Every constructor calls readAttributes before setup because setup
 * applies the label that readAttributes reads. The touch listener installed in setup keeps the
 * private pressed flag and invalidates on each change. onDraw paints the overlay over both text
 * and background whenever the flag is set.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zalsavel.fuzel.app.R;

import unnamed.AppTypefaces;

/**
 * Button that draws an overlay color over itself while it is touched. The overlay color comes
 * from the layout attributes.
 */
public class FZOverlayButton extends Button {

    /**
     * Resolved color; Color.TRANSPARENT when the attribute or the whole attribute set is absent.
     */
    private int overlayColor;
    private String labelText;
    /**
     * Written only by the touch listener and read by onDraw; separate from View's own pressed
     * state.
     */
    private boolean pressed = false;

    public FZOverlayButton(Context context) {
        super(context);
        readAttributes(context, null);
        setup(context);
    }

    public FZOverlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        setup(context);
    }

    public FZOverlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        setup(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            overlayColor = Color.TRANSPARENT;
        } else {

            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FZOverlayButton);

            overlayColor = attributes.getResourceId(0, -1);
            if (overlayColor != -1) {
                overlayColor = context.getResources().getColor(overlayColor);
            } else {
                overlayColor = Color.TRANSPARENT;
            }

            labelText = attributes.getString(1);

            attributes.recycle();

        }
    }

    private void setup(Context context) {
        setTypeface(AppTypefaces.getInstance().getMediumTypeface(context));

        // When index 1 of the styleable is absent, the text set by the super constructor is left
        // as it is.
        if (labelText != null) {
            setText(labelText);
        }

        setTextAppearance(context, R.style.AspectRatioTitle);

        setBackgroundResource(R.drawable.rounded_bg);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    // MOVE keeps the overlay on only while the finger stays within the bounds.
                    case MotionEvent.ACTION_MOVE:
                        // Example: on a 120x48 button, a MOVE to x=130 clears the flag and hides
                        // the overlay, and moving back inside sets it again.
                        pressed = event.getX() >= 0 && event.getX() < v.getWidth()
                                && event.getY() >= 0 && event.getY() < v.getHeight();
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pressed) {
                            // performClick is called here by hand because the listener returns
                            // true, so Button's own onTouchEvent never receives these events.
                            performClick();
                        }
                        // falls through to clear the overlay
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        invalidate();
                        break;
                    default:
                        break;
                }

                // Consuming every action, DOWN included, keeps the rest of the gesture coming to
                // this listener.
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (pressed) {
            canvas.drawColor(overlayColor);
        }
    }
}
