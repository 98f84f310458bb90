/*
 * Text label view that lays itself out on the decor grid. The constructor stores the text item and
 * layer view, then calls refreshGrid to size, place and rotate the view from the item's centre
 * position. It then builds a LabelRenderer from this view's paint at scale 1. All the
 * bitmap-loading callbacks do nothing or return null, and drawContent is empty.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.core.maths.Point;

import unnamed.BitmapEntry;
import unnamed.CacheKey;
import unnamed.LabelRenderer;
import unnamed.PhotoHolder;
import unnamed.SizeF;
import unnamed.StyleIdItem;

public class PlainLabelView extends LabelView {
    LabelRenderer renderer;

    public PlainLabelView(Context context, StyleIdItem data, DecorLayerView layerView) {
        super(context);
        this.data = data;
        this.layerView = layerView;
        // Data and layerView must be assigned before this call, because refreshGrid does nothing
        // while either is null.
        refreshGrid();
        try {
            LabelRenderer.Params builder = new LabelRenderer.Params();
            builder.paint = this.paint;
            builder.scale = 1.0f;
            LabelRenderer labelRenderer = new LabelRenderer();
            if (builder.paint == null) {
                // When paint is null the exception is caught below and only printed, so renderer
                // stays null.
                throw new Exception("PlainLabelRenderer can't work with null Paint and/or null Center point");
            }
            labelRenderer.paint = builder.paint;
            labelRenderer.scale = builder.scale;
            renderer = labelRenderer;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void refreshGrid() {
        if (data != null && layerView != null) {
            float width = data.width, height = data.height;
            RectF rectF = getGridRect();
            // The model grid is fitted into the grid rect while keeping its aspect ratio. For
            // example, a rect of 800x600 with a 500x500 model gives min(1.6, 1.2) = 1.2, so a
            // width of 100 becomes 120.
            float scaleFactory = Math.min(rectF.width() / (float) getGridModelSize().width,
                    rectF.height() / (float) getGridModelSize().height);
            int newWidth = (int) (scaleFactory * width);
            int newHeight = (int) (scaleFactory * height);
            // The position is the centre, so half the size is subtracted for the top-left. For
            // example, (300 - 50) * 1.6 + left.
            offsetX = (int) ((data.getPositionX() - width / 2.0f) * scaleFactory + rectF.left);
            offsetY = (int) ((data.getPositionY() - height / 2.0f) * scaleFactory + rectF.top);
            targetRect = new Rect(offsetX, offsetY, offsetX + newWidth, offsetY + newHeight);
            // The centre is relative to this view's own box, not to the grid.
            this.center = new Point(newWidth / 2f, newHeight / 2f);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(newWidth, newHeight);
            lp.setMargins(
                    offsetX,
                    offsetY,
                    0,
                    0);
            setLayoutParams(lp);
            setRotation((float) (double) data.rotation);
            invalidate();
        }
    }

    @Override
    public final void drawContent(Canvas canvas) {
    }

    @Override
    public PhotoHolder getImageTask() {
        return null;
    }

    @Override
    public void setImageTask(PhotoHolder item) {

    }

    @Override
    public final String defaultTag() {
        // Tags are unique only per millisecond, so two labels made in the same millisecond get the
        // same tag.
        return "PlainLabel" + System.currentTimeMillis();
    }

    @Override
    public final void onBitmapEntryLoaded(String id, int level, SizeF dimens, BitmapEntry entry) {

    }

    @Override
    public final void onLoadFailed(String id, int level, Throwable error) {

    }

    @Override
    public SizeF getRequestBitmapSize() {
        return null;
    }

    @Override
    public final void computeRequestSize(double scaleX, double scaleY) {

    }

    @Override
    public CacheKey getBitmapRef() {
        return null;
    }

    @Override
    public String getContextTag() {
        return null;
    }
}
