/*
 * Shows a label as a bitmap thumbnail inside a decor layer. When the bitmap arrives,
 * onBitmapEntryLoaded lays the view out again through refreshGrid and fires the one-shot render
 * callback. It then keeps the bitmap for drawing and passes the loaded size to the label's
 * background. refreshGrid sizes the view from LabelFit.computeLayout at the layer controller's
 * scale and centres it on the label's position. drawContent stretches the bitmap over the view and
 * reports selection.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;

import unnamed.BitmapContext;
import unnamed.BitmapEntry;
import unnamed.LabelFit;
import unnamed.LabelTextItem;
import unnamed.SizeF;

/**
 * Renders a styled label
 */
public class StyledLabelView extends LabelView implements BitmapContext {

    protected LabelThumbnail labelThumbnail;
    private Bitmap thumbnailBitmap;

    public StyledLabelView(Context context, LabelTextItem data, DecorLayerView parent) {
        super(context);
        this.data = data;
        // The thumbnail is built once from the label data given at construction.
        this.labelThumbnail = new LabelThumbnail(null, 0L, data);
        this.layerView = parent;
    }

    @Override
    public final String defaultTag() {
        return "StyledLabel" + System.currentTimeMillis();
    }

    @Override
    public final void onBitmapEntryLoaded(final String key, final int task, final SizeF size, BitmapEntry resp) {
        this.imageTaskRef = null;

        // A null entry skips layout, callbacks and redraw, and only notifyBitmapLoaded runs.
        this.entry = resp;

        if (this.entry != null) {
            // State is reset and the layout recomputed before the bitmap is stored. The view
            // therefore already has its new size when invalidate leads to drawContent.
            setState(0);
           final LabelTextItem labelTextItem = (LabelTextItem) this.data;

            // Recompute the layout
            this.refreshGrid();

            // Notify image loaded
            if (this.renderOneShotCallback != null) {
                // Fires once on load, before anything is drawn, and is then cleared.
                this.renderOneShotCallback.onComplete(StyledLabelView.this);
                renderOneShotCallback = null;
            }

            this.thumbnailBitmap = this.entry.bitmap;

            // Background
            if (size != null) {
                // The background gets the size reported by the loader, but only when both the
                // background and the size exist.
                if (labelTextItem.background != null) {
                    if (size != null)
                        labelTextItem.background.setOriginalSize(size);
                }
            }

            // run the key finished callback
            if (this.handlerCallback != null) {
                this.handlerCallback.refresh();
            }
        }
        if (this.entry != null)
            invalidate();
        notifyBitmapLoaded();
    }

    @Override
    public final void onLoadFailed(final String key, final int task, final Throwable error) {
        notifyResult(false);
        setState(0);
        notifyBitmapLoaded();
    }

    private void notifyResult(boolean success) {
        if (this.listener != null && success) {
            // The listener is called only on success, while locked is cleared on every call.
            listener.onLabelSelected(this.data, this.locked);
        }
        locked = false;
    }

    public LabelThumbnail getLabelThumbnail() {
        return this.labelThumbnail;
    }

    @Override
    public String getContextTag() {
        return "StyledLabelView";
    }

    @Override
    protected final void refreshGrid() {
        // Without data or a parent layer there is no scale to apply, so the layout is left
        // unchanged.
        if (data == null || layerView == null) return;

        final RectF rectF = getGridRect();
        final float grid = layerView.getController().getScale();
        // fontScale follows the layer scale and is the scale handed to LabelFit.
        this.fontScale = grid;
        this.labelThumbnail.opacity = this.fontScale;

        // Fits text into bounding rect
        int width = 0;
        int height = 0;
        final LabelTextItem.LabelParams labelParams = LabelFit.computeLayout(
                (LabelTextItem)this.data, this.fontScale);
        // If no layout comes back, width and height stay 0, while the offsets and targetRect keep
        // their earlier values. The view is then laid out at 0 x 0.
        if (labelParams != null) {
            // Width is read from paddingTop and height from paddingRight of the computed
            // parameters.
            width = labelParams.paddingTop;
            height = labelParams.paddingRight;

            // Bounding box
            offsetX = (int) Math.round(
                    this.data.getPositionX() * grid - ((float) width / 2.0F) + rectF.left);
            offsetY = (int) Math.round(
                    grid * this.data.getPositionY() - ((float) height / 2.0F) + rectF.top);
            targetRect = new Rect(
                    offsetX, offsetY,
                    offsetX + width, offsetY + height);
            computeRequestSize(width, height);
        }
        center = new Point((float) width / 2.0F, (float) height / 2.0F);
        // Apply layout transforms
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        width, height);
        params.setMargins(offsetX, offsetY, 0, 0);
        this.setLayoutParams(params);
        this.setPivotX((float)width / 2.0F);
        this.setPivotY((float)height / 2.0F);


        // Rotation is taken from the label data.
        this.setRotation((float) (double) data.rotation);

    }

    @Override
    public final void drawContent(Canvas canvas) {
        // Until a thumbnail arrives nothing is drawn and no selection is reported. After that,
        // every draw reports selection.
        if (this.thumbnailBitmap != null) {
            PointF p = new PointF(this.getWidth(), this.getHeight());
            canvas.drawBitmap(this.thumbnailBitmap, null,
                    new RectF(0, 0, p.x, p.y),
                    paint);
            notifyResult(true);
        }
    }
}
