/*
 * Per-item thumbnails for a decor layer and the listeners that receive each item's loaded bitmap.
 * ItemThumbnailLoader holds the source rectangle, destination rectangle and target size an item is
 * laid out in, and keeps the loaded entry. It flags completion through an atomic boolean that is
 * set on failure or on finish. StickerItemRenderer extends it to draw a loaded sticker bitmap
 * straight onto a canvas bitmap supplied by the caller, scaled into the destination rectangle and
 * rotated about its own centre, and then recycles the entry. After construction the caller sets
 * the loader's size, which ThumbnailSizer fits within srcRect.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.Thumbnail;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BitmapPaint;
import unnamed.BitmapEntry;
import unnamed.PhotoFitUtils;
import unnamed.RenderListener;
import unnamed.SizeF;
import unnamed.ThumbnailSizer;
import unnamed.TraceConfig;

/**
 * Thumbnail of a single item (sticker or label) of a decor layer
 */
abstract public class DecorItemThumbnail extends Thumbnail {

    /**
     * Follows the trace switch; when it is false, none of the debug log calls in this file run.
     */
    protected static final boolean debug = TraceConfig.enabled;

    /**
     * The layer renderer sets this to the loader it creates for the item while drawing the item
     * into the layer bitmap.
     */
    public ItemThumbnailLoader itemLoader;

    public DecorItemThumbnail(String key, long version) {
        super(key, version);
    }

    @Override
    public final String getHashedPath() {
        // No hashing is applied, so the base name itself is returned as the hashed path.
        return getBaseName();
    }

    @Override
    public abstract double getRotation();

    public static class ItemThumbnailLoader extends RenderListener {
        DecorItemThumbnail item;
        RectF srcRect, dstRect;
        SizeF targetSize;
        /**
         * Set by onLoadFailed, by finish and, in StickerItemRenderer, at the end of drawing; the
         * base onBitmapEntryLoaded leaves it unset.
         */
        protected AtomicBoolean finished = new AtomicBoolean(false);
        protected Bitmap bitmap;
        protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        public ItemThumbnailLoader(DecorItemThumbnail thumb, RectF srcRect, RectF dstRect, SizeF targetSize) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            item = thumb;
            this.srcRect = srcRect;
            this.dstRect = dstRect;
            this.targetSize = targetSize;
        }

        @Override
        public void onBitmapEntryLoaded(String key, int bitmapSize, SizeF size, BitmapEntry entry) {
            // Only stores the entry and, when tracing, logs its size; drawing is left to the
            // caller, and the load is not marked finished here.
            this.entry = entry;
            if (this.entry != null) {
                Bitmap bmp = this.entry.bitmap;
                if (debug) Crashlytics.log(Log.DEBUG, "DecorItemThumbnail",
                        String.format("onBitmapLoaded: Item bmp size: %d, %d", bmp.getWidth(),
                                bmp.getHeight()));
            }
        }

        @Override
        public final void onLoadFailed(String key, int bitmapSize, Throwable e) {
            finished.set(true);
        }

        @Override
        public final void setSize(double width, double height) {
            // The result goes into the width and height inherited from RenderListener, which
            // getSize then returns; the layer renderer passes a sticker's rounded rect size, or
            // the whole canvas size for labels.
            SizeF size = ThumbnailSizer.fitWithinArea(width, height, srcRect);
            this.width = size.width;
            this.height = size.height;
        }

        @Override
        public final SizeF getSize() {
            if (debug) Crashlytics.log(Log.DEBUG, "DecorItemThumbnail", "Requested size: " + width + ", " + height);
            return super.getSize();
        }

        public final Bitmap getBitmap() {
            return this.bitmap;
        }

        /**
         * Called once the item has been drawn: marks the load done and releases the loaded entry.
         */
        public final void finish() {
            finished.set(true);
            releaseEntry();
        }
    }

    public static final class StickerItemRenderer extends ItemThumbnailLoader {

        private Bitmap canvasBitmap;

        public StickerItemRenderer(DecorItemThumbnail sti, RectF srcRect, RectF dstRect, SizeF targetSize, Bitmap bitmap) {
            super(sti, srcRect, dstRect, targetSize);
            this.canvasBitmap = bitmap;
        }

        @Override
        public final void onBitmapEntryLoaded(String key, int bitmapSize, SizeF size, BitmapEntry entry) {
            // Drawing happens as soon as the entry arrives, so canvasBitmap must still be usable
            // when this callback runs.
            this.entry = entry;
            if (this.entry != null) {
                Canvas canvas = new Canvas(canvasBitmap);
                Bitmap bmp = this.entry.bitmap;

                if (this.item instanceof StickerThumbnail) {
                    StickerThumbnail sti = (StickerThumbnail)this.item;
                    // Layout units are scaled to destination pixels by the tighter axis: a 300x200
                    // dstRect against a 600x300 target gives min(0.5, 0.667) = 0.5.
                    float scale = (float)Math.min(this.dstRect.width() / targetSize.width,
                            this.dstRect.height() / targetSize.height);
                    // The scale, the sticker's size and offset, and the destination's top-left
                    // corner are passed to PhotoFitUtils to get the sticker's rectangle on the
                    // canvas.
                    RectF rect = PhotoFitUtils.computeRect(scale,
                            (float) sti.getStickerWidth(), (float) sti.getStickerHeight(),
                            (float) sti.getOffsetX(), (float) sti.getOffsetY(),
                             this.dstRect.left, this.dstRect.top);

                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    BitmapPaint.Builder builder = new BitmapPaint.Builder();
                    builder.bitmap = bmp;
                    builder.paint = p;
                    BitmapPaint paint = builder.build();
                    Sticker sticker = sti.sticker;
                    if (paint.paint == null) {
                        paint.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    }
                    if (paint.bitmap != null) {
                        // The source covers the whole loaded bitmap, so drawBitmap stretches it to
                        // fill rect.
                        Rect src = new Rect(0, 0, paint.bitmap.getWidth(), paint.bitmap.getHeight());
                        // Draw the sticker rotated around its own centre
                        canvas.rotate((float) sticker.getRotation(), rect.centerX(), rect.centerY());
                        canvas.drawBitmap(paint.bitmap, src, rect, paint.paint);
                        // Rotating back by the same angle about the same point restores the canvas
                        // transform.
                        canvas.rotate((float) -sticker.getRotation(), rect.centerX(), rect.centerY());
                    }
                }

                // Recycled once its pixels have been drawn into canvasBitmap.
                this.entry.recycle();
            }
            // Set even when the entry is null or the item is not a StickerThumbnail, so the flag
            // never stays unset after this callback.
            finished.set(true);
        }
    }

}
