/*
 * Places a sticker bitmap inside a decor layer. refreshGrid turns the sticker's stored centre,
 * size and rotation into layout margins, size and pivot, all scaled by the layer controller's
 * scale. The loader callbacks store the bitmap and ask for a redraw, and drawContent stretches
 * that bitmap over the whole view. hitTest uses one of two checks depending on size: a padded
 * rotated box, or a centre distance followed by a lookup of the pixel under the touch. drawContent
 * also reports selection to the listener, and the lock flag is cleared after each report.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.lib.photo.Sticker;

import unnamed.BitmapEntry;
import unnamed.BitmapPaint;
import unnamed.BitmapUtils;
import unnamed.Positionable;
import unnamed.GeometryMath;
import unnamed.TouchUtils;
import unnamed.SizeF;

/**
 * View for a sticker
 */
public class StickerView extends DecorItemView {
    /**
     * Source of the size, centre, rotation, id and asset id. getTargetRotation and getItemAID read
     * it without a null check, so it must be set before they are called.
     */
    private Sticker sticker;
    /**
     * Loaded image. hitTest reads this field directly for its pixel lookup.
     */
    private Bitmap bitmap;
    /**
     * Bitmap and paint handed to drawContent. setBitmap keeps its bitmap in step with the field
     * above.
     */
    private BitmapPaint renderParams;
    public StickerView(Context context) {
        super(context);
        initPaint();
    }

    public StickerView(Context context, Sticker s, DecorLayerView parent) {
        this(context);
        this.layerView = parent;
        this.sticker = s;
        initPaint();
    }

    /**
     * The bitmap is captured as it is at this moment, which is usually still null. Later images
     * reach drawing only through setBitmap.
     */
    private void initPaint() {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG |
        Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        BitmapPaint.Builder builder = new BitmapPaint.Builder();
        builder.bitmap = bitmap;
        builder.paint = paint;
        this.renderParams = builder.build();
    }

    @Override
    protected final void refreshGrid() {
        // Without both the sticker and its parent layer there is no scale to apply, so the current
        // layout is left as it is.
        if (sticker == null || layerView == null) return;
        final RectF rectF = getGridRect();
        final float grid = layerView.getController().getScale();
        // Bounding box
        final int boxWidth = (int) (grid * sticker.width);
        final int boxHeight = (int) (grid * sticker.height);
        // Sticker coordinates are unscaled and store the centre, so the top-left corner is the
        // centre minus half the size, scaled, plus the grid origin. Example: centerX 100, width
        // 40, scale 2 and rectF.left 10 give (100 - 20) * 2 + 10 = 170, with a box 80 wide.
        offsetX = (int) Math.round(
                (sticker.centerX -
                        (sticker.width / 2.0)) * grid + rectF.left);
        offsetY = (int) Math.round(
                (sticker.centerY -
                        (sticker.height / 2.0)) * grid + rectF.top);
        targetRect = new Rect(
                offsetX, offsetY,
                offsetX + boxWidth, offsetY + boxHeight);
        // The pivot sits at the box centre, so the rotation below turns the sticker about its own
        // middle.
        center = new Point((float) boxWidth / 2.0f, (float) boxHeight / 2.0F);
        computeRequestSize(boxWidth, boxHeight);
        // Apply layout transforms
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        boxWidth, boxHeight);
        params.setMargins(offsetX, offsetY, 0, 0);
        this.setLayoutParams(params);
        this.setPivotX((float)center.coordX);
        this.setPivotY((float)center.coordY);
        // Rotation comes from sticker.getX(), the same value that getTargetRotation returns.
        this.setRotation((float) sticker.getX());
    }

    @Override
    public String getItemId() {
        if (sticker != null) {
            return this.sticker.getId();
        }
        return null;
    }

    @Override
    public final void drawContent(Canvas canvas) {
        if (renderParams != null) {
            PointF p = new PointF(this.getWidth(), this.getHeight());
            BitmapPaint params = this.renderParams;
            RectF dst = new RectF(0, 0, p.x, p.y);
            // A fresh paint with the same flags is made if the shared one has been cleared.
            if (params.paint == null) {
                params.paint = new Paint(Paint.FILTER_BITMAP_FLAG |
                        Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            }
            if (params.bitmap != null) {
                Rect src = new Rect(0, 0, params.bitmap.getWidth(), params.bitmap.getHeight());
                canvas.drawBitmap(params.bitmap, src, dst, params.paint);
            }
        }
        // Success is reported on every draw, so the listener can fire more than once, and locked
        // is reset each time.
        notifyResult(true);
        // The callback is cleared after use, so it fires only on the first draw after it is set.
        if (this.renderOneShotCallback != null) {
            this.renderOneShotCallback.onComplete(this);
            this.renderOneShotCallback = null;
        }
    }

    @Override
    public final boolean hitTest(float x, float y) {
        boolean inRect = false;

        // A view in state 1 never takes touches.
        if (state == 1) return false;

        if (targetRect != null) {
            final int sw = targetRect.width();
            final int sh = targetRect.height();
            // An empty box cannot be hit. This check also keeps the divisions below away from
            // zero.
            if (sw <= 0 || sh <= 0) return false;
            final float maxDim = (float) Math.max(
                    targetRect.width(), targetRect.height());
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            final float screenDim = (float) Math.min(metrics.widthPixels, metrics.heightPixels);
            // This branch covers mid-size stickers, whose larger side is 5% to 20% of the screen's
            // shorter side. On a 1080 px screen that range is 54 to 216 px, so a 200x150 box uses
            // the padded test.
            if (maxDim >= 0.05F * screenDim && maxDim <= 0.2F * screenDim) {
                final Rect touchRect = new Rect(targetRect);
                // Increase the hit area by 20% of the edges
                final int padding = (int) Math.min(
                        touchRect.width() * 0.2f, touchRect.height() * 0.2f);
                touchRect.inset(-padding, -padding);
                inRect = TouchUtils.isPointInRotatedRect(touchRect, x, y,
                        this.getRotation(), touchRect.centerX(), touchRect.centerY());
            } else {
                // Distance to the center first, then the pixel under the touch
                final float distanceHitArea = Math.max(Math.min(sw, sh) / 4.f, 10.f);
                final float centerX = targetRect.centerX();
                final float centerY = targetRect.centerY();

                final Bitmap b = bitmap;
                final float left = targetRect.left;
                final float top = targetRect.top;

                if (GeometryMath.distanceCoords(x, y,
                        centerX, centerY ) <= distanceHitArea) {
                    Crashlytics.log(Log.DEBUG, "Utils", "Hit Test iOS Algo - Inside hit area");
                    inRect = true;
                } else {
                    // These are offsets from the box's top-left corner, scaled to bitmap pixels.
                    // Rotation is not applied to this pixel lookup.
                    final int x2 = (int) ((x - left) * (b != null ? b.getWidth() / (float) sw : 1f));
                    final int y2 = (int) ((y - top) * (b != null ? b.getHeight() / (float) sh : 1f));
                    boolean inBounds = BitmapUtils.isInBounds(b, x2, y2);
                    if (!inBounds) {
                        Crashlytics.log(Log.DEBUG, "Utils", "Hit Test iOS Algo - x, y outside of bitmap");
                        inRect = false;
                    } else if (b.getPixel(x2, y2) == Color.TRANSPARENT){
                        Crashlytics.log(Log.DEBUG, "Utils", "Hit Test iOS Algo - Hit transparent pixel");
                        inRect = false;
                    } else {
                        Crashlytics.log(Log.DEBUG, "Utils", "Hit Test iOS Algo - Hit non-transparent pixel");
                        inRect = true;
                    }
                }
            }
        }

        return inRect;
    }

    @Override
    public final void onBitmapEntryLoaded(final String key, final int task, final SizeF size, BitmapEntry resp) {
        // The bitmap is stored before the entry and state is reset to 0, then invalidate triggers
        // drawContent with the new image. resp must not be null, because its bitmap is read
        // directly.
        imageTaskRef = null;
        setBitmap(resp.bitmap);
        this.entry = resp;
        if (handlerCallback != null) handlerCallback.refresh();
        setState(0);
        invalidate();
        notifyBitmapLoaded();
    }

    @Override
    public final void onLoadFailed(final String key, final int task, final Throwable error) {
        // This does not call the listener. notifyResult(false) only clears locked.
        notifyResult(false);
        setState(0);
        notifyBitmapLoaded();
    }


    /**
     * The listener is called only on success, but locked is cleared either way, so a lock covers
     * at most one report.
     */
    private void notifyResult(boolean success) {
        if (this.listener != null && success) {
            listener.onStickerSelected(this.sticker, this.locked);
        }
        locked = false;
    }

    /**
     * Updates both the field read by hitTest and the render parameters read by drawContent.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.renderParams != null)
            this.renderParams.bitmap = bitmap;
    }

    public Sticker getData() {
        return sticker;
    }

    @Override
    public float getTargetRotation() {
        return (float)sticker.getX();
    }

    public float getScale() {
        return 0;
    }

    @Override
    public String getContextTag() {
        return "StickerView";
    }

    @Override
    public final String defaultTag() {
        // The tag comes from the current time in milliseconds, so two calls within the same
        // millisecond give the same tag.
        return "Sticker" + System.currentTimeMillis();
    }

    @Override
    public int getItemAID() {
        return sticker.assetId;
    }

    @Override
    public Positionable getItemData() {
        return this.sticker;
    }
}
