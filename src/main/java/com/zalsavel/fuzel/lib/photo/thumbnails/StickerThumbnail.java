/*
 * Thumbnail for a sticker. Both task types pick a request size and render synchronously into the
 * thumbnail's itemLoader through SharedBitmapLoader.loadStickerSync. StickerBitmapTask then wraps
 * whatever bitmap itemLoader holds as a BitmapEntry. StickerRenderTask returns null and leaves the
 * result in itemLoader. The geometry accessors return 0 when no sticker is set.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.photo.Sticker;

import unnamed.BitmapEntry;
import unnamed.SharedBitmapLoader;
import unnamed.BitmapPool;
import unnamed.CachedBitmapRenderer;
import unnamed.CancelableTask;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.ScaledBitmapRenderer;
import unnamed.SizeF;
import unnamed.TaskHost;

public class StickerThumbnail extends DecorItemThumbnail {
    /**
     * Passed to each task it creates and read by the accessors, all of which fall back to 0 when
     * it is null.
     */
    Sticker sticker;

    @Deprecated
    static final class StickerBitmapTask extends CachedBitmapRenderer {
        private Sticker sticker;

        @Override
        protected final BitmapPool getBitmapPool() {
            return null;
        }

        @Override
        protected final String getTag() {
            return "StickerThumbnail";
        }

        @Override
        public final Object load(CancelableTask task) throws Exception {
            startTiming();
            StickerThumbnail thumb = (StickerThumbnail) this.photo;

            if (DecorItemThumbnail.debug) {
                Crashlytics.log(Log.DEBUG, "StickerThumbnail", "Requested size: " + this.options.width + " "
                        + this.options.height);
            }
            // The sticker's own width and height are passed as the source size for building the
            // request.
            final ImageRequest renderRequest = buildOptions(this.options.width, this.options.height,
                    new SizeF(sticker.width, sticker.height));

            // itemLoader's size takes precedence. The resolved request is used only when that size is
            // null or empty.
            SizeF size = thumb.itemLoader.getSize();
            if(size == null || size.isEmpty())
                size = new SizeF(renderRequest.width, renderRequest.height);

            // Math.round rounds half up: 99.5 becomes 100, 99.4 becomes 99.
            int reqWidth = (int) Math.round(size.width);
            int reqHeight = (int) Math.round(size.height);
            SharedBitmapLoader bitmapLoader = new SharedBitmapLoader(this.params);
            bitmapLoader.loadStickerSync(thumb.itemLoader, sticker, new ImageRequest(reqWidth, reqHeight));

            // Whatever bitmap itemLoader holds after the synchronous load becomes the result.
            Bitmap output = thumb.itemLoader.getBitmap();

            finishTiming();
            // The entry has no cache key, and its bitmap is null if itemLoader held none after the
            // load.
            BitmapEntry result = new BitmapEntry(null, output);
            return result;
        }

        public StickerBitmapTask(StickerThumbnail paramThumbnail, Sticker item,
                                 ImageRequest paramRequest, TaskHost host) {
            super(paramThumbnail, paramRequest, host);
            this.sticker = item;
        }
    }

    public StickerThumbnail(Sticker sticker) {
        super(null, 0);
        this.sticker = sticker;
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest request, TaskHost host) {
        return new StickerBitmapTask(this, sticker, request, host);
    }

    @Override
    public final Loader<BitmapEntry> createBitmap(Bitmap bitmap, RectF bounds, float scale, ImageRequest request,
                                            TaskHost host) throws Exception {
        // The bitmap, bounds and scale go to ScaledBitmapRenderer; the sticker is kept for the
        // load.
        return new StickerRenderTask(bitmap, bounds, scale, this, sticker, request, host);
    }

    /**
     * Performs the same render into itemLoader but returns null; the result stays in itemLoader.
     */
    static final class StickerRenderTask extends ScaledBitmapRenderer {
        private Sticker sticker;

        @Override
        protected final BitmapPool getBitmapPool() {
            return null;
        }

        @Override
        public final Object load(CancelableTask task) throws Exception {
            startTiming();
            StickerThumbnail thumb = (StickerThumbnail) this.photo;

            if (DecorItemThumbnail.debug) {
                Crashlytics.log(Log.DEBUG, "StickerThumbnail", "Requested size: " + this.options.width + " "
                        + this.options.height);
            }
            final ImageRequest renderRequest = buildOptions(this.options.width, this.options.height,
                    new SizeF(sticker.width, sticker.height));

            // Same size rule as StickerBitmapTask: itemLoader's size first, otherwise the built
            // request.
            SizeF size = thumb.itemLoader.getSize();
            if(size == null || size.isEmpty())
                size = new SizeF(renderRequest.width, renderRequest.height);

            int reqWidth = (int) Math.round(size.width);
            int reqHeight = (int) Math.round(size.height);
            SharedBitmapLoader bitmapLoader = new SharedBitmapLoader(this.params);
            bitmapLoader.loadStickerSync(thumb.itemLoader, sticker, new ImageRequest(reqWidth, reqHeight));

            finishTiming();
            return null;
        }

        public StickerRenderTask(Bitmap bitmap, RectF bounds, float scale, StickerThumbnail paramThumbnail, Sticker item,
                                 ImageRequest paramRequest, TaskHost host) {
            super(bitmap, bounds, scale, paramThumbnail, paramRequest, host);
            this.sticker = item;
        }
    }

    public final double getOffsetX() {
        // The sticker's centre coordinates serve as the thumbnail's offsets.
        return sticker != null ? sticker.centerX : 0;
    }

    public final double getOffsetY() {
        return sticker != null ? sticker.centerY : 0;
    }

    public final double getStickerWidth() {
        return sticker != null ? sticker.width : 0;
    }

    public final double getStickerHeight() {
        return sticker != null ? sticker.height : 0;
    }

    @Override
    public final double getRotation() {
        // Reports sticker.getX() as the rotation, or 0 with no sticker.
        return sticker != null ? sticker.getX() : 0;
    }
}
