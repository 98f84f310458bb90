/*
 * A PhotoItem that stands for one solid color int. Every identifier it gives out (id, base name,
 * path hash and hashed path) is "color_" followed by the decimal color, so two items with the same
 * color share all their keys. createTask returns a ColorRenderTask. Its load paints a rounded
 * rectangle of that color at the requested size, either into a bitmap taken from the host's
 * pattern pool or into a newly created bitmap when no pool is available.
 */
package com.zalsavel.fuzel.assetsbrowser.fill;

import android.os.Parcel;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import unnamed.BaseThumbnailBitmapJob;
import unnamed.BitmapEntry;
import unnamed.BitmapPool;
import unnamed.BitmapUtils;
import unnamed.CacheLayers;
import unnamed.CancelableTask;
import unnamed.EffectProvider;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.AbortException;

public class ColorPhotoItem extends PhotoItem {

    private int colorValue;

    public ColorPhotoItem(int colorInt) {
        colorValue = colorInt;
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest request, TaskHost host) {
        return new ColorRenderTask(this, request, host);
    }

    @Override
    public final String getId() {
        // The color is printed as a signed int. An opaque color has its alpha in the high byte and
        // so gives a negative number; for example, -65536 gives "color_-65536".
        return String.format("color_%d", colorValue);
    }

    @Override
    public final String formatName(int index) {
        // Appends the index to the base name; for example, color 255 with index 3 gives
        // "color_255_3".
        return String.format("%s_%d", getBaseName(), index);
    }

    @Override
    public final String formatSizedName(int width, int height) {
        // Width and height are joined with a dot; for example, color 255 at 120x80 gives
        // "color_255_120.80".
        return String.format("%s_%d.%d", getBaseName(), width, height);
    }

    @Override
    public final String getBaseName() {
        return String.format("color_%d", colorValue);
    }

    @Override
    public final String getPathHash() {
        return String.format("color_%d", colorValue);
    }

    @Override
    public final String getHashedPath() {
        return String.format("color_%d", colorValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Bitmap job that draws the item's color instead of decoding an image.
     */
    static final class ColorRenderTask extends BaseThumbnailBitmapJob {

        public ColorRenderTask(ColorPhotoItem photoItem, ImageRequest request, TaskHost host) {
            super(photoItem, request, host);
        }

        @Override
        public final Object load(CancelableTask context) throws Exception {
            // Stays null, and null is returned, when the job's photo is missing or is not a
            // ColorPhotoItem.
            BitmapEntry bitmapEntry = null;
            PhotoItem photoItem = this.photo;
            if (photoItem != null && photoItem instanceof ColorPhotoItem) {
                BitmapPool p = getBitmapPool();
                // Without a pool, a new bitmap of the requested size is made with a corner radius
                // of 10.
                if (p == null) {
                    bitmapEntry = new BitmapEntry(null, BitmapUtils.createRoundedBitmap(((ColorPhotoItem) photoItem).colorValue, options.width, options.height, 10.0f, p));
                } else {
                    // With a pool, a bitmap keyed by the request's cache id is taken from it. If
                    // none can be obtained, the load aborts with AbortException instead of
                    // returning an empty entry.
                    bitmapEntry = obtainBitmap(p, describeCacheId(options), options.width, options.height);
                    if (bitmapEntry == null) {
                        throw new AbortException();
                    }
                    // Paints the rounded color into the pooled bitmap in place.
                    BitmapUtils.roundCorners(((ColorPhotoItem) photoItem).colorValue, options.width, options.height, bitmapEntry.bitmap);
                }
            }
            return bitmapEntry;
        }

        @Override
        protected final CacheLayers getLoader() {
            return null;
        }

        /**
         * The pool comes from the host only when the host is an EffectProvider. Otherwise this
         * returns null, and load() creates a fresh bitmap.
         */
        @Override
        protected final BitmapPool getBitmapPool() {
            BitmapPool bitmapPool = null;
            EffectProvider effectProvider = null;
            if (params != null && params instanceof EffectProvider) {
                effectProvider = (EffectProvider)params;
            }
            if (effectProvider != null) {
                bitmapPool = effectProvider.getPatternPool();
            }
            return bitmapPool;
        }
    }
}
