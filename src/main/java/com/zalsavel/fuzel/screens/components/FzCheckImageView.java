/*
 * Image view that, when selected, darkens its content and draws a check bitmap inside a centered
 * square. setSelection, the SelectionListener callback, stores the flag, loads the check bitmap on
 * first use and redraws. onSizeChanged supplies the target square that onDraw needs. The bitmap
 * and the paint are static, so all instances share them once they are created.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.zalsavel.common.components.NABAnimImageView;
import com.zalsavel.fuzel.app.R;

import unnamed.SelectionListener;

public class FzCheckImageView extends NABAnimImageView implements SelectionListener {

    /**
     * Loaded once and shared by all instances. It stays null if the resource is not a
     * BitmapDrawable, and then nothing extra is drawn.
     */
    private static Bitmap checkBitmap;
    private static Paint paint;
    /**
     * Set only by the instance that loads checkBitmap; in other instances it stays null, and
     * drawBitmap then uses the whole bitmap as its source.
     */
    private Rect bitmapBounds;
    private RectF destRect;
    private Context context;
    private boolean selected = false;

    public FzCheckImageView(Context context) {
        super(context);
        init(context);
    }

    public FzCheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FzCheckImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected && checkBitmap != null && !checkBitmap.isRecycled()) {
            // The tint is drawn first so the check bitmap lands on top of it.
            canvas.drawColor(getResources().getColor(R.color.black_30));
            canvas.drawBitmap(checkBitmap, bitmapBounds, destRect, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: w=200, h=100 gives min=100, left=50, top=0, so the check fills the square from
        // (50,0) to (150,100).
        int min = Math.min(w, h);
        float left = (w - min) / 2f;
        float top = (h - min) / 2f;
        destRect = new RectF(left, top, left + min, top + min);
    }

    @Override
    public void setSelection(boolean isSelected) {
        selected = isSelected;

        if (checkBitmap == null) {
            final Drawable resource = context.getResources().getDrawable(R.drawable.ic_selected);
            if (resource != null && resource instanceof BitmapDrawable) {
                checkBitmap = ((BitmapDrawable) resource).getBitmap();
                bitmapBounds = new Rect(0, 0, checkBitmap.getWidth(), checkBitmap.getHeight());
            }
        }

        invalidate();
    }
}
