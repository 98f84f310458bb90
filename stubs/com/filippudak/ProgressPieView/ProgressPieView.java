package com.filippudak.ProgressPieView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ProgressPieView library view (com.filippudak.ProgressPieView): a circle whose
 * filled slice shows progress from 0 to 100, starting at the top and running clockwise.
 */
public class ProgressPieView extends View {

    private static final int MAX = 100;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressPieView(Context context) {
        this(context, null);
    }

    public ProgressPieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // A light grey disc, its filled slice and ring in cyan: they show on white dialogs, the
        // coloured purchase button, the pink toolbar and the dark download overlay alike
        backgroundPaint.setColor(0xFFE0E0E0);
        progressPaint.setColor(0xFF00BCD4);
        strokePaint.setColor(0xFF00BCD4);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, 1.5f * density));
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the progress, kept between 0 and 100, and redraws. */
    public void setProgress(int progress) {
        int clamped = Math.max(0, Math.min(MAX, progress));
        if (clamped != this.progress) {
            this.progress = clamped;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = strokePaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(bounds, backgroundPaint);
        canvas.drawArc(bounds, -90f, 360f * progress / MAX, true, progressPaint);
        canvas.drawOval(bounds, strokePaint);
    }
}
