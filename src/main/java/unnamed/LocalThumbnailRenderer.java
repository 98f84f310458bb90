/*
 * Builds a square thumbnail for a local photo: on a cache miss it renders the full photo through
 * the photo's own task, crops it to a square into a pool bitmap, then caches that result in memory
 * and on disk. Disk lookups decode straight into pool bitmaps. The bitmapHolder and
 * renderedThumbnail fields keep buffers across load so that release() can free what an interrupted
 * load left behind.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;

public final class LocalThumbnailRenderer extends CachedBitmapRenderer {
    static String tag = "NewLocalThumbnailRenderer";
    private static final boolean debugEnabled = DebugConfig.debugEnabled;
    private ImageRequest requestParams;
    private BitmapEntry renderedThumbnail;

    private BitmapEntry bitmapHolder;
    private ImageRequest fallbackParams;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public final Object load(CancelableTask cancelableTask)
            throws Exception {
        startTiming();
        if (requestParams == null) {
            // Built once per instance, with the requested size used as both target and original
            // size.
            requestParams = buildOptions(options.width, options.height, new SizeF(options.width, options.height));
        }
        BitmapEntry localBitmapEntry = loadBitmap(cancelableTask, requestParams);
        if (localBitmapEntry != null) {
            return renderCachedResult(cancelableTask, localBitmapEntry, requestParams);
        }
        // A cache miss borrows the output bitmap from the fetcher pool under this request's cache
        // id and clears it to transparent, since a pooled bitmap can still hold earlier pixels.
        bitmapHolder = obtainBitmap((PacketBitmapPool) getBitmapPool(), describeCacheId(requestParams), requestParams.width, requestParams.height);
        bitmap = bitmapHolder.bitmap;
        bitmap.eraseColor(0);
        LocalPhoto localPhoto = ((LocalThumbnail) photo).getPhoto();
        if (fallbackParams == null) {
            fallbackParams = new ImageRequest(requestParams.width, requestParams.height, 1d, 1d, 1);
        }
        // The photo's own task runs synchronously with the same cancelable task, producing a full
        // rendering at the thumbnail dimensions.
        renderedThumbnail = (BitmapEntry) ((BitmapJob) localPhoto.createTask(fallbackParams, this.params)).load(cancelableTask);
        // localBitmapEntry is null at this point, so only the output holder is recycled;
        // renderedThumbnail is left for release().
        if (cancelIfRequested(cancelableTask, localBitmapEntry, bitmapHolder)) {
            return null;
        }
        BitmapUtils.cropToSquare(renderedThumbnail.bitmap, bitmap);
        renderedThumbnail.recycle();
        // Cleared so release() does not recycle it a second time.
        renderedThumbnail = null;
        localBitmapEntry = putToMemCache(requestParams, bitmap, bitmapHolder);
        if ( writeDiskBitmap(photo, requestParams, bitmap) && debugEnabled) {
            Log.d(getTag(), "Put LocalThumbnail bitmap to disk cache: " + describeCacheId(requestParams));
        }
        if (cancelIfRequested(cancelableTask, localBitmapEntry, bitmapHolder)) {
            return null;
        }
        finishTiming();
        return localBitmapEntry;
    }

    public LocalThumbnailRenderer(LocalPhoto localPhoto, ImageRequest requestParams,
                                  TaskHost host) {
        super(localPhoto, requestParams, host);
    }

    /**
     * Only the first non-null disk cache is consulted: a missing key returns null, otherwise the
     * file is decoded into a cleared pool bitmap of the target size. An empty pool aborts the job
     * with AbortException rather than allocating. A hit is rewrapped as a RecyclableBitmapEntry
     * under a unique key registered with the pool.
     */
    @Override
    protected final BitmapEntry getDiskBitmapForSize(CancelableTask cancelableTask, int targetWidth, int targetHeight)
            throws Exception
    {
        long startTime = System.currentTimeMillis();
        if( (photo == null) || (getDiskEntries() == null) ) {
            return null;
        }
        BitmapPool pool = getBitmapPool();
        for(BitmapCache cache : getDiskEntries()) {
            if(cache == null) {
                continue;
            }
            String cacheId = photo.formatSizedName(targetWidth, targetHeight);
            if(!cache.containsKey(cacheId)) {
                return null;
            }

            Bitmap buffer = pool.obtain(targetWidth, targetHeight, true);
            if ( buffer == null ) {
                if(debugEnabled) {
                    Log.w(getTag(), "No bitmap found in BitmapPool!!!");
                }
                throw new AbortException();
            } else {
                if(debugEnabled) {
                    Log.d(getTag(), "Reuse a bitmap in BitmapPool for LocalThumbnail");
                }
            }

            BitmapEntry cacheEntry = ((DiskBitmapCache) cache).decodeIntoBitmap(cancelableTask, cacheId, buffer);

            long endTime = System.currentTimeMillis();

            if(cacheEntry != null){
                if(debugEnabled) {
                    Log.d(getTag(), "Bitmap found in disk cache " + cache.getPoolName() + ", photo cacheID = " + cacheId + ". Lookup time = " + (endTime - startTime));
                }
                cacheEntry = new RecyclableBitmapEntry(CacheKey.createRegisteredUnique(cacheId, pool), cacheEntry.bitmap);
            }
            return cacheEntry;
        }
        return null;
    }

    @Override
    protected final String getTag() {
        // Task id 7, for example, gives "Task#7_NewLocalThumbnailRenderer".
        return "Task#" + taskId + "_" + tag;
    }

    @Override
    protected final BitmapPool getBitmapPool() {
        return params.getFetcher();
    }

    @Override
    protected final CacheLayers getLoader() {
        return params.getPool();
    }

    /**
     * Recycles the output holder and any full rendering not yet freed, then runs the base release.
     */
    @Override
    public final void release() {
        if (bitmapHolder != null) {
            bitmapHolder.recycle();
        }
        if (renderedThumbnail != null) {
            renderedThumbnail.recycle();
        }
        super.release();
    }
}
