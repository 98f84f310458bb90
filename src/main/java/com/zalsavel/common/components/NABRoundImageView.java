package com.zalsavel.common.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import unnamed.BitmapPool;

/**
 * A swatch of the colour and pattern picker: a rounded square that shows either a plain colour
 * (a bitmap of the image size taken from the pool) or a loaded pattern bitmap, outlined in the
 * cover colour so that a light swatch stands out from a light background.
 */
public class NABRoundImageView extends NABImageView {

    private BitmapPool bitmapPool;
    private int imageWidth;
    private int imageHeight;
    private float roundRadius;
    private int coverColor;

    /**
     * The plain-colour bitmap shown now, which goes back to the pool when replaced.
     */
    private Bitmap colorBitmap;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Paint coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NABRoundImageView(Context context) {
        super(context);
        initView();
    }

    public NABRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NABRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        coverPaint.setStyle(Paint.Style.STROKE);
        coverPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
    }

    public void setBitmapPool(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    public void setCoverColor(int coverColor) {
        this.coverColor = coverColor;
        invalidate();
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    /**
     * Shows a plain colour in place of the image.
     */
    public void setBitmapColor(int color) {
        if (colorBitmap == null) {
            int width = Math.max(imageWidth, 1);
            int height = Math.max(imageHeight, 1);
            colorBitmap = bitmapPool != null ? bitmapPool.obtain(width, height, true)
                    : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        colorBitmap.eraseColor(color);
        Bitmap shown = colorBitmap;
        recycleEntry();
        super.setImageDrawable(new BitmapDrawable(getResources(), shown));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Another image replaces the colour: its bitmap goes back to the pool
        if (colorBitmap != null && !(drawable instanceof BitmapDrawable
                && ((BitmapDrawable) drawable).getBitmap() == colorBitmap)) {
            if (bitmapPool != null) {
                bitmapPool.put(colorBitmap);
            }
            colorBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, roundRadius, roundRadius, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        if (coverColor != 0) {
            float inset = coverPaint.getStrokeWidth() / 2;
            bounds.inset(inset, inset);
            coverPaint.setColor(coverColor);
            canvas.drawRoundRect(bounds, roundRadius, roundRadius, coverPaint);
        }
    }
}
