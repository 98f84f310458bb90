/*
 * Paints a frame over its area. The whole view is filled with a colour or a tiled pattern, then a
 * rounded rectangle inset by the border thickness is erased, which leaves only the border. The
 * controller supplies the geometry and the border kind. updateBorderRect must run after controller
 * values change to recompute the hole and corner radius. onDraw draws nothing until there is both
 * a controller and a border rect.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import unnamed.Background;
import unnamed.ColorBackground;
import unnamed.SizeF;

/** Draws a border overlay with a rounded inner cut-out */
public class BorderOverlay extends View {

    public interface Controller {
        RectF getViewRect();
        Background getBorder();

        SizeF getPatternOffset();

        float getOuterThickness();

        float getOuterRoundness();

        float getGridWidth();

        float getGridHeight();
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * The hole in view coordinates; null until updateBorderRect runs.
     */
    private RectF borderRect;

    private Controller controller;

    private Bitmap patternBitmap;
    private BitmapShader patternShader;

    private float cornerRadius;
    /**
     * DST_OUT keeps the destination only where the source is transparent, so anything drawn with
     * it erases.
     */
    private PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);


    public BorderOverlay(Context context) {
        super(context);

    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    public final void updateBorderRect() {
        if (controller != null) {
            RectF baseRect = controller.getViewRect();
            float outerRoundness = controller.getOuterRoundness();
            // Thickness is given in grid units and scaled by the smaller axis ratio: a 600x400
            // view over a 300x200 grid with thickness 10 gives 20 px.
            float outerThickness = controller.getOuterThickness()
                    * Math.min(baseRect.width() / controller.getGridWidth(),
                    baseRect.height() / controller.getGridHeight());
            this.borderRect = new RectF(baseRect);

            // reset origin
            this.borderRect.offset(-this.borderRect.left, -this.borderRect.top);
            // inset rect which will be subtracted from frame
            this.borderRect.inset(outerThickness, outerThickness);
            // Continuing the example, the hole becomes (20,20)-(580,380), minSize is 360, and
            // roundness 0.5 gives a 90 px radius.
            float minSize = Math.min(borderRect.width(), borderRect.height());
            cornerRadius = minSize * outerRoundness / 2f;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once set, the pattern bitmap belongs to this view and is recycled on detach. After
        // reattachment, a pattern must be set again before the pattern branch draws.
        if (patternBitmap != null && !patternBitmap.isRecycled()) {
            patternBitmap.recycle();
        }
        patternBitmap = null;
        patternShader = null;
    }

    public void setPatternBitmap(Bitmap bitmap) {
        this.patternBitmap = bitmap;
        // The bitmap tiles in both directions to cover the whole view.
        this.patternShader = new BitmapShader(patternBitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (controller != null) {
            if (controller.getBorder() instanceof ColorBackground) {
                if (borderRect != null) {
                    Background border = controller.getBorder();
                    int borderColor = border != null && border instanceof ColorBackground
                            ? ((ColorBackground) controller.getBorder()).value : Color.WHITE;

                    int width = getWidth();
                    int height = getHeight();
                    // 4: alpha layer save flag
                    int saved = canvas.saveLayerAlpha(0, 0, width, height,
                            255, 4);
                    // Inside the offscreen layer, DST_OUT removes only this fill, not content
                    // drawn beneath the view. Restoring the layer composites the result.
                    paint.setXfermode(null);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(borderColor);
                    canvas.drawRect(0, 0, width, height, paint);
                    paint.setXfermode(xferMode);
                    canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
                    canvas.restoreToCount(saved);
                }
            } else {
                // A border that isn't a colour draws only after setPatternBitmap has supplied a
                // shader.
                if (patternShader != null && borderRect != null) {
                    int width = getWidth();
                    int height = getHeight();
                    paint.setXfermode(null);
                    paint.setShader(patternShader);
                    controller.getPatternOffset();

                    int saved = canvas.saveLayerAlpha(0, 0, width, height,
                            255, 4);
                    canvas.drawRect(0, 0, width, height, paint);
                    paint.setShader(null);
                    // Under DST_OUT only this paint's alpha matters, so the colour never shows.
                    paint.setColor(Color.RED);
                    paint.setXfermode(xferMode);
                    canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
                    canvas.restoreToCount(saved);
                }
            }
        }

    }
}
