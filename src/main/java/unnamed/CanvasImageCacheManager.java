/*
 * Owns one lazily created in-memory bitmap cache and lets callers empty or close it; all three
 * methods lock the manager.
 */
package unnamed;

import android.util.Log;
import com.crashlytics.android.Crashlytics;

final class CanvasImageCacheManager implements BitmapMemCacheManager {
    private static final boolean DEBUG = ImageCacheConfig.LOGGING_ENABLED;
    private BitmapCache mainMemCache;

    @Override
    public final synchronized BitmapCache getValue() {
        if (this.mainMemCache == null) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "CanvasImageCacheManager", "Init Fuzel main mem cache");
            }
            // Created only once: after reset the field still holds the closed cache, so getValue
            // keeps returning it.
            this.mainMemCache = new MemoryBitmapCache(0, true);
            this.mainMemCache.remove("FuzelMainMemCache");
        }
        return this.mainMemCache;
    }

    @Override
    public final synchronized void recycle() {
        // Both clearing methods do nothing if the cache was never requested.
        if (this.mainMemCache != null) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "CanvasImageCacheManager", "Clear and lock Fuzel main mem cache");
            }
            this.mainMemCache.evictAll();
        }
    }

    @Override
    public final synchronized void reset() {
        if (this.mainMemCache != null) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "CanvasImageCacheManager", "Clear and unlock Fuzel main mem cache");
            }
            this.mainMemCache.close();
        }
    }
}
