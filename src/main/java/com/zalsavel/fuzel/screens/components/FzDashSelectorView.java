/*
 * View that outlines a list of paths with a dashed stroke, plus a copy of that stroke shifted down
 * as a shadow. Callers set the public fields paths, bounds and scale. onDraw moves each path to
 * the top-left corner of bounds and scales about that corner. Color, stroke width and dash
 * intervals come from resources, with fixed fallbacks when getResources returns null. There is
 * only a Context constructor.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import com.zalsavel.fuzel.app.R;

import java.util.List;

/**
 * View that draws paths in colored dashed lines with a shadow. The paths can also be drawn
 * scaled. Useful to indicate selection.
 */
public class FzDashSelectorView extends View {

    private Paint strokePaint;
    private Paint shadowPaint;
    /**
     * The shadow shift is in canvas units before scaling, so at scale 2 it shows as 4 pixels.
     */
    private final float shadowOffset = 2;

    public List<Path> paths;
    public Rect bounds;
    /**
     * Starts at 0, which scales the drawing down to nothing, so it must be set before anything
     * becomes visible.
     */
    public float scale;

    public FzDashSelectorView(Context context) {
        super(context);

        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        final Resources resources = getResources();
        if (resources == null) {
            this.strokePaint.setColor(Color.rgb(255, 0, 255));
            this.strokePaint.setStrokeWidth(5);
            this.strokePaint.setPathEffect(new DashPathEffect(new float[]{15, 10}, 0));
        } else {
            this.strokePaint.setColor(resources.getColor(R.color.mold_selector_strokecolor));
            this.strokePaint.setStrokeWidth(resources.getDimension(R.dimen.mold_selector_stroke_width));
            this.strokePaint.setPathEffect(
                    new DashPathEffect(new float[]{
                            resources.getDimension(R.dimen.mold_selector_stroke_interval1),
                            resources.getDimension(R.dimen.mold_selector_stroke_interval2)}, 0));
        }

        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // The copy carries every stroke setting, dash effect included, so only the color differs
        // from strokePaint.
        this.shadowPaint = new Paint(this.strokePaint);
        if (resources == null) {
            this.shadowPaint.setColor(Color.BLACK);
        } else {
            this.shadowPaint.setColor(resources.getColor(R.color.mold_selector_strokeshadowcolor));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paths == null || paths.size() <= 0 || bounds == null) {
            return;
        }

        final int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale, bounds.left, bounds.top);
        for (Path p : paths) {
            // Each path is copied so that offsetting never changes the caller's path.
            Path path = new Path(p);
            // Example: with bounds at (10,20), the shadow is drawn with its origin at (10,22) and
            // the stroke at (10,20).
            path.offset(bounds.left, bounds.top + shadowOffset);
            canvas.drawPath(path, shadowPaint);
            path.offset(0, -shadowOffset);
            canvas.drawPath(path, strokePaint);
        }
        canvas.restoreToCount(saveCount);
    }
}
