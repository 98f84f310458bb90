/*
 * Base for thumbnail jobs that render into the public bitmap field, with shared handling for
 * cancellation and for results served from a cache.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.LocalPhoto;

public abstract class CachedBitmapRenderer extends BaseThumbnailBitmapJob
{
    private static final boolean debugEnabled = DebugConfig.debugEnabled;
    public Bitmap bitmap;

    public CachedBitmapRenderer(LocalPhoto localPhoto, ImageRequest requestParams, TaskHost host) {
        super(localPhoto, requestParams, host);
    }
    
    /**
     * Once the task is cancelled, recycles every given entry and returns true so the caller can
     * return null at once; otherwise it touches nothing.
     */
    protected boolean cancelIfRequested(CancelableTask cancelableTask, BitmapEntry... cacheEntries)
    {
        if (cancelableTask.isCancelled())
        {
            if (debugEnabled)
            	Log.d(getTag(), String.format("Rendering %s canceled", getPhotoClassName()));
            recycleAll(cacheEntries);
            return true;
        }
        else
        {
            return false;
        }
    }


    
    /**
     * A hit from a layer other than memory (foundInMemCache false) is first promoted into the
     * memory cache, and the returned entry replaces the one passed in; a cancel seen afterwards
     * recycles that entry and yields null, otherwise timing is closed and the entry returned.
     */
    public final BitmapEntry renderCachedResult(CancelableTask cancelableTask, BitmapEntry cacheEntry, ImageRequest cacheId) {
        if (debugEnabled)
        	Log.d(getTag(), String.format("%s bitmap found in cache: %s", getPhotoClassName(), describeCacheId(cacheId)));
        if ((debugEnabled) && ((cacheEntry instanceof RecyclableBitmapEntry)))
            Log.d(getTag(), String.format("Reuse a bitmap in BitmapPool for cached %s", getPhotoClassName()));
        if (!foundInMemCache)
            cacheEntry = promoteToMemCache(cacheEntry, cacheId);
        if (cancelableTask.isCancelled()) {
            recycleAll(cacheEntry);
            return null;
        }
        finishTiming();
        return cacheEntry;
    }
}
