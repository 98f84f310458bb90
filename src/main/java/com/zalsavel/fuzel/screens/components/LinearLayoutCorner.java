/*
 * LinearLayout that clips the drawing of its children to a rounded rectangle inset by its padding.
 * onSizeChanged rebuilds the path whenever the size changes, and dispatchDraw applies it. The
 * layout's own background is drawn before dispatchDraw, so it is not clipped.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalsavel.fuzel.app.R;

/**
 * LinearLayout that clips its children to a rectangle with rounded corners
 */
public class LinearLayoutCorner extends LinearLayout {

    private static final String TAG = LinearLayoutCorner.class.getSimpleName();
    private Context context;
    private final Path clipPath = new Path();

    public LinearLayoutCorner(Context context) {
        super(context);
        this.context = context;
    }

    public LinearLayoutCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LinearLayoutCorner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // reset clears the previous rectangle so that rectangles do not pile up across size
        // changes.
        clipPath.reset();
        float radius = context.getResources().getDimension(R.dimen.border_radius);
        // Example: a 300x200 layout with padding 10 on every side gives a rectangle from (10,10)
        // to (290,190).
        clipPath.addRoundRect(new RectF(getPaddingLeft(),
                        getPaddingTop(),
                        width - getPaddingRight(),
                        height - getPaddingBottom()),
                radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }
}
