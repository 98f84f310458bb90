/*
 * Draws a pink outline over the normal image while the view is selected. The outline's paint is
 * built once at construction and reused on every draw, and changing the selection redraws the view
 * at once.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.zalsavel.fuzel.app.R;

/**
 * Fading image view that frames itself with a pink rectangle while selected, as the items of the
 * layout and label pickers do.
 */
public class NABPinkRectSelectableImageView extends NABAnimImageView {

    private Paint selectionPaint;

    public NABPinkRectSelectableImageView(Context context) {
        super(context);
        initView(context);
    }

    public NABPinkRectSelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NABPinkRectSelectableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Every constructor calls this after the superclass constructor, so the paint exists before
     * the first onDraw.
     */
    protected void initView(Context context) {
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(context.getResources().getColor(R.color.pink));
        // The 2dp stroke is converted to pixels once, using the display density at construction.
        selectionPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Forcing a redraw makes the frame appear or vanish as soon as the selection changes.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            // A stroke is centred on its path, so insetting by half its width keeps the whole line
            // inside the view. At 4 pixels wide, a 2-pixel inset puts the outer edge exactly on
            // the border instead of clipping half of it.
            float inset = selectionPaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, selectionPaint);
        }
    }
}
