/*
 * Base for jobs that draw a photo, scaled into the bounds rectangle, onto a canvas, and that can
 * fill caches from a bitmap already in hand.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.LocalPhoto;

import java.util.List;

public abstract class ScaledBitmapRenderer extends BaseThumbnailBitmapJob {
    public static final boolean debugEnabled = DebugConfig.debugEnabled;
    public Bitmap bitmap;
    public RectF bounds;
    public float scale;
    public Bitmap outputBitmap;

    public ScaledBitmapRenderer(Bitmap bitmap, RectF localRectF, float maxSize,
                                LocalPhoto localPhoto, ImageRequest requestParams, TaskHost host) {
        super(localPhoto, requestParams, host);
        this.bitmap = bitmap;
        bounds = localRectF;
        // The maxSize argument is kept in the scale field.
        scale = maxSize;
    }

    /**
     * Returns false only when a bitmap is already set and no memory or disk cache is waiting to be
     * written, so an in-hand bitmap is still loaded to fill the caches.
     */
    public final boolean needsLoading() {
        List<BitmapCache> diskEntries = getDiskWriteEntries();
        List<BitmapCache> memEntries = getWritableEntries();
        //load if no bitmap found or there are writable or disk entries
        return  ((bitmap == null) ||
                ( (memEntries != null) && (memEntries.size() > 0) ) ||
                ( (diskEntries != null) && (diskEntries.size() > 0) ) );
    }

    /**
     * Non-memory hits are promoted first; the bitmap is drawn stretched into bounds unless the
     * task is cancelled or the canvas is null, and the entry is recycled in every case, so callers
     * must not keep it.
     */
    public final void drawFromCache(CancelableTask cancelableTask, BitmapEntry cacheEntry, Canvas canvas, ImageRequest cacheId) {
        if (debugEnabled) Log.d(getTag(), String.format("%s bitmap found in cache: %s", getPhotoClassName(), describeCacheId(cacheId)));
        if ((debugEnabled) && (cacheEntry instanceof RecyclableBitmapEntry) ) {
            Log.d(getTag(), String.format("Reuse a bitmap in BitmapPool for cached %s", getPhotoClassName()));
        }
        if (!foundInMemCache) cacheEntry = promoteToMemCache(cacheEntry, cacheId);

        if (cancelableTask.isCancelled()) {
            if ((debugEnabled)) Log.d(getTag(), String.format("Canceling %s rendering: %s", getPhotoClassName(), describeCacheId(cacheId)));
        } else if (canvas != null) {
            canvas.drawBitmap(cacheEntry.bitmap, null, bounds, paint);
        }
        recycleAll(cacheEntry);
        finishTiming();
    }
}
