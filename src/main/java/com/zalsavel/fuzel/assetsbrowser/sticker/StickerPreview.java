/*
 * Sticker whose load task first looks in the disk caches for a bitmap already rendered at the
 * requested size. createTask passes the sticker's PDF path, document and page index to a
 * CachedPreviewLoader. getDiskBitmapForSize decodes a cache hit into a bitmap taken from the pool.
 * It then wraps the result in a recyclable entry keyed by the sized cache id.
 */
package com.zalsavel.fuzel.assetsbrowser.sticker;

import android.graphics.Bitmap;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.VectorImage;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.radaee.pdf.Document;

import unnamed.FeatureFlags;
import unnamed.Loader;
import unnamed.CancelableTask;
import unnamed.BitmapPool;
import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.BitmapCache;
import unnamed.DiskBitmapCache;
import unnamed.CacheKey;
import unnamed.RecyclableBitmapEntry;
import unnamed.AbortException;
import unnamed.TaskHost;
import unnamed.PdfBitmapJob;

public class StickerPreview extends Sticker {

    /**
     * Read once when the class loads, and gates only the log calls below.
     */
    private static final boolean DEBUG = FeatureFlags.enabled;

    public StickerPreview(String cacheName, int assetId) {
        super(cacheName, assetId);
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest request, TaskHost host) {
        return new CachedPreviewLoader(this, pdfPath, document, pageIndex, request, host);
    }

    public static final class CachedPreviewLoader extends PdfBitmapJob {

        public CachedPreviewLoader(VectorImage sticker, String name, Document doc, int asset, ImageRequest request, TaskHost host) {
            super(sticker, name, doc, asset, request, host);
        }

        @Override
        protected final BitmapEntry getDiskBitmapForSize(CancelableTask task, int desiredWidth, int desiredHeight) throws Exception {
            // startTime is used only for the lookup time in the debug log.
            long startTime = System.currentTimeMillis();
            // Without a photo or any disk caches there is nothing to look up, so null is returned.
            if (photo == null || getDiskEntries() == null)
                return null;

            final BitmapPool pool = getBitmapPool();

            // only the first non-null disk cache is consulted
            for (BitmapCache diskCache : getDiskEntries()) {
                if (diskCache != null) {
                    // The id is formatted from the requested width and height, so each size is
                    // cached under its own key.
                    final String cacheId = photo.formatSizedName(desiredWidth, desiredHeight);
                    if (diskCache.containsKey(cacheId)) {
                        Bitmap bitmap = pool.obtain(desiredWidth, desiredHeight, true);
                        if (bitmap == null) {
                            if (StickerPreview.DEBUG)
                                Log.w(getTag(), "No bitmap found in BitmapPool!!!");
                            // An empty pool aborts the task with AbortException instead of
                            // returning null.
                            throw new AbortException();
                        } else {
                            if (StickerPreview.DEBUG)
                                Log.d(getTag(), "Reuse a bitmap in BitmapPool for StickerPreview");
                        }
                        // The cast requires every disk cache here to be a DiskBitmapCache, and the
                        // decode writes into the pooled bitmap.
                        BitmapEntry entry = ((DiskBitmapCache) diskCache).decodeIntoBitmap(task, cacheId, bitmap);
                        long getItTime = System.currentTimeMillis();

                        if (entry != null) {
                            if (StickerPreview.DEBUG) {
                                Log.d(getTag(), "Bitmap found in disk cache " + diskCache.getPoolName() + ", photo cacheID = " + cacheId + ". Lookup time = " + (getItTime - startTime));
                            }
                            // A successful decode is rewrapped with a key registered against the
                            // pool. A failed decode returns null.
                            entry = new RecyclableBitmapEntry(CacheKey.createRegisteredUnique(cacheId, pool), entry.bitmap);
                        }
                        return entry;
                    }
                    // A missing key returns null at once, without checking later caches.
                    return null;
                }
            }
            return null;
        }
    }

}
