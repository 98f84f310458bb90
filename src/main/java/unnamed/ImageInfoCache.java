/*
 * Holds one PoolEntry per photo in an LruMap created with 300. putImageInfo overwrites any earlier
 * info for the same name, and getImageInfo returns null when none is held.
 */
package unnamed;

import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;

/**
 * Cache of image info, keyed by the photo's base name.
 */
public final class ImageInfoCache {
    private static final boolean debug = Settings.enabled;

    LruMap<String, BitmapCache.PoolEntry> infoCache;

    public ImageInfoCache() {
        infoCache = new LruMap<String, BitmapCache.PoolEntry>(300);
    }

    public final void putImageInfo(PhotoItem item, BitmapCache.PoolEntry info) {
        // Every width and sized variant of a photo maps to this one key, so the last info stored
        // wins.
        String key = item.getBaseName();

        // The null check only controls the debug log; the put below runs either way.
        if (infoCache.get(key) == null) {
            if (debug) {
                Log.d("ImageInfoCache", "Image info put to cache: " + key);
            }
        }

        infoCache.put(key, info);
    }

    public final BitmapCache.PoolEntry getImageInfo(PhotoItem item) {
        String key = item.getBaseName();
        BitmapCache.PoolEntry info = infoCache.get(key);
        if (info != null && debug) {
            Log.d("ImageInfoCache", "Image info found: " + key);
        }

        return info;
    }
}
