/*
 * Keeps decoded bitmaps in memory by name, plus one PoolEntry per photo base name, and hands out
 * entries whose keys are registered with the inherited tracker. When a key is released, an
 * unthresholded cache does nothing. A thresholded cache within a positive sizeThreshold stamps the
 * release time, and otherwise recycles the bitmap and calls flush. flush recycles stamped bitmaps
 * until the count is back under the threshold. The destroyed flag, set by evictAll and cleared by
 * enableCaching, makes get and put refuse work.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MemoryBitmapCache extends AbstractBitmapTracker implements BitmapCache {
    private static final boolean debug = Settings.enabled;

    /**
     * Maps each formatted name to its decoded bitmap; removeBitmap and clearAll recycle a bitmap
     * as it leaves.
     */
    LruMap<String, Bitmap> bitmaps;

    /**
     * A bitmap count, not bytes; zero or less makes a release remove the bitmap at once and turns
     * flush into a no-op.
     */
    int sizeThreshold;
    /**
     * Only when this is true does removeEntry ever remove bitmaps; isFull reports it.
     */
    boolean thresholded = false;
    /**
     * Cleared by onLowMemory and never set back in this class; isEmpty returns its inverse.
     */
    boolean enabled = true;
    private String cacheName = "BitmapMemCache";

    /**
     * Keyed by photo base name, so every width of one photo shares one info, and the last put
     * wins.
     */
    Map<String, BitmapCache.PoolEntry> imageInfos;

    public MemoryBitmapCache(int sizeThreshold, boolean thresholded) {
        this.bitmaps = new LruMap<String, Bitmap>();
        this.imageInfos = new HashMap<String, BitmapCache.PoolEntry>();

        this.sizeThreshold = sizeThreshold;

        this.thresholded = thresholded;

        // destroyed is inherited, and it starts false so get and put work.
        this.destroyed = false;
    }

    @Override
    public final int entryCount() {
        int res;
        synchronized (this) {
            res = bitmaps.size();
        }

        return res;
    }

    @Override
    public final boolean isEmpty() {
        return !enabled;
    }

    @Override
    public final void onLowMemory() {
        this.enabled = false;
    }

    @Override
    public final boolean containsKey(String key) {
        // Reads the key set without taking the lock that guards the other accessors.
        return bitmaps.keys().contains(key);
    }

    @Override
    public final BitmapEntry get(String key) {
        BitmapEntry entry = null;
        synchronized (this) {
            if (destroyed)
                return null;
            Bitmap bitmap = bitmaps.get(key);
            if (bitmap != null) {
                // The key is registered with this cache's tracker, which marks the bitmap in use
                // until removeEntry finds it unused.
                entry = new MemoryBitmapEntry(CacheKey.createRegistered(key, this), bitmap);
                this.addEntry(entry.cacheKey);
            }
        }

        return entry;
    }

    @Override
    public final boolean put(String key, Bitmap data) {
        synchronized (this) {
            if (destroyed)
                return false;
            // An existing bitmap is never replaced: a second put for the same key returns false
            // and keeps the first bitmap.
            if (bitmaps.get(key) != null) {
                return false;
            }

            bitmaps.put(key, data);
        }

        return true;
    }

    @Override
    public final BitmapEntry putBitmap(PhotoItem item, int width, SizeF winSize, Bitmap data) {
        synchronized (this) {
            if (destroyed)
                return null;
            String key = item.formatName(width);
            // A duplicate returns null and also leaves that photo's image info unchanged.
            if (bitmaps.get(key) != null) {
                return null;
            }

            bitmaps.put(key, data);

            // The info records the requested width, for example 512 for a 512-wide variant.
            putImageInfo(item.getBaseName(), new PoolEntry(width, winSize));

            // get takes the same monitor again, which Java allows, and returns an entry whose key
            // is already registered.
            return get(key);
        }
    }

    @Override
    public final BitmapEntry putBitmap(PhotoItem item, int i, int width, SizeF winSize, Bitmap data) {
        synchronized (this) {
            if (destroyed)
                return null;

            String key = item.formatSizedName(i, width);
            if (bitmaps.get(key) != null) {
                return null;
            }

            bitmaps.put(key, data);

            // A width of -1 marks info that came from a sized variant instead of a plain width.
            putImageInfo(item.getBaseName(), new PoolEntry(-1, winSize));

            return get(key);
        }
    }

    @Override
    public final BitmapCache.PoolEntry getEntry(String key) {
        synchronized (this) {
            // Takes a photo base name, not a formatted bitmap key.
            return imageInfos.get(key);
        }
    }

    private void putImageInfo(String key, BitmapCache.PoolEntry info) {
        imageInfos.put(key, info);
    }

    @Override
    public final void trimMemory() {
    }

    /**
     * Recycles and forgets one bitmap; a missing or already recycled bitmap is only logged, and
     * the key is removed either way.
     */
    private void removeBitmap(String key) {
        if (destroyed)
            return;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            if (debug) {
                Log.d("BitmapMemCache", "entry is null!!!");
            }
        } else if (bitmap.isRecycled() && debug) {
            Log.d("BitmapMemCache", "entry is already recycled!!!");
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            if (debug) {
                Log.d("BitmapMemCache", "Recycle bitmap associated with key " + key + " from " + cacheName + ". Cache size: " + bitmaps.size());
            }
            bitmap.recycle();
        }

        // Removes through the LruMap's underlying map directly.
        bitmaps.map.remove(key);
        if (debug) {
            Log.d("BitmapMemCache", "Remove bitmap associated with key " + key + " from " + cacheName + ". Cache size: " + bitmaps.size());
        }
    }

    @Override
    public final synchronized void clearAll() {
        if (destroyed)
            return;

        Set<String> keys = bitmaps.keys();
        Bitmap bitmap;
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            bitmap = bitmaps.get(key);
            if (bitmap == null) {
                Log.d("BitmapMemCache", "entry is null!!!");
            } else if (bitmap.isRecycled()) {
                Log.d("BitmapMemCache", "entry is already recycled!!!");
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                if (debug) {
                    Log.d("BitmapMemCache", "Recycle bitmap associated with key " + key + " from " + cacheName + ". Cache size: " + bitmaps.size());
                }
                bitmap.recycle();
            }
            iterator.remove();
            if (debug) {
                Log.d("BitmapMemCache", "Remove bitmap associated with key " + key + " from " + cacheName + ". Cache size: " + bitmaps.size());
            }
        }

        if (keyMap != null)
            keyMap.clear();
    }

    /**
     * Caching is re-enabled first because clearAll() returns early once destroyed. The cache is then
     * marked destroyed, so later get and put calls are refused. close() flushes the same way but
     * leaves the cache usable.
     */
    @Override
    public final void evictAll() {
        synchronized (this) {
            enableCaching();
            clearAll();
            synchronized (this) {
                destroyed = true;
            }
        }
    }

    @Override
    public final void close() {
        synchronized (this) {
            enableCaching();
            clearAll();
        }
    }


    @Override
    public final String getPoolName() {
        return this.cacheName;
    }

    @Override
    public final void remove(String name) {
        this.cacheName = name;
    }

    @Override
    public final boolean isFull() {
        return thresholded;
    }

    @Override
    public final void removeEntry(CacheKey key) {
        // Unthresholded caches ignore releases, so their bitmaps stay until clearAll, close or
        // evictAll.
        if (thresholded) {
            TimedKey timedKey = keyMap.get(key.key);
            if (timedKey != null && timedKey.isUnused()) {
                if (debug) {
                    Log.d("BitmapMemCache", "No refs exists to photo " + key.key + " in " + cacheName + ". Cache size: " + bitmaps.size());
                }

                // Example: threshold 20 with 15 bitmaps only stamps lastUsed; with 25 bitmaps, or
                // a threshold of 0, the bitmap goes now.
                if (sizeThreshold > 0 && bitmaps.size() <= sizeThreshold) {
                    // Still within the threshold: keep the bitmap, just stamp the release time
                    timedKey.lastUsed = System.currentTimeMillis();
                } else {
                    // No threshold or over it, so remove now
                    removeBitmap(key.key);
                    keyMap.remove(key.key);
                    if (debug) {
                        Log.d("BitmapMemCache", "Remove bitmap entry with key " + key.key + " from un-threshold cache " + cacheName + ". Cache size: " + bitmaps.size());
                    }

                    // After a direct removal, flush also trims earlier stamped bitmaps if the
                    // count is still over the threshold.
                    flush();
                }
            }
        }
    }

    @Override
    public final void flush() {
        // flush oldest if necessary
        if (sizeThreshold > 0) {
            List<TimedKey> sortedKey = new ArrayList<TimedKey>();

            // First: collect keys with timestamp
            for (String key : keyMap.keySet()) {
                TimedKey timedKey = keyMap.get(key);
                // Only released keys carry a timestamp, so bitmaps still in use are never chosen
                // here.
                if (timedKey.lastUsed > 0) {
                    sortedKey.add(timedKey);
                }
            }

            // Second: sort the keys that have a timestamp
            Collections.sort(sortedKey);

            // Third: check threshold and remove if necessary
            while (bitmaps.size() > sizeThreshold && sortedKey.size() > 0) {
                // Removes from the head of the list in TimedKey's sort order. Example: threshold
                // 10, 13 bitmaps and 2 stamped keys removes both and stops at 11, because no
                // candidates remain.
                String keyToRemove = sortedKey.get(0).key;
                sortedKey.remove(0);

                removeBitmap(keyToRemove);
                if (debug) {
                    Log.d("BitmapMemCache", "Remove refs and bitmap entry with key " + keyToRemove + " from threshold cache " + cacheName + ". Cache size: " + bitmaps.size());
                }
            }
        }
    }

    /**
     * Clears destroyed so clearAll, which returns early once destroyed, runs again.
     */
    private void enableCaching() {
        synchronized (this) {
            destroyed = false;
        }
    }

    @Override
    public final long getCurrentSize() {
        return 0;
    }

    public final Collection<String> getKeys() {
        Collection<String> keys = null;
        synchronized (this) {
            keys = bitmaps.keys();
        }

        return keys;
    }

    /**
     * Entry for a bitmap held in this cache; it has no recycle override here, so the bitmap stays
     * owned by the cache.
     */
    public static final class MemoryBitmapEntry extends BitmapEntry {
        @Override
        public final BitmapEntry copy() throws CloneNotSupportedException {
            return copyMemoryEntry();
        }

        @Override
        public final Object clone() throws CloneNotSupportedException {
            return copyMemoryEntry();
        }

        public MemoryBitmapEntry(CacheKey key, Bitmap bitmap) {
            super(key, bitmap);
        }

        /**
         * A copy shares the same Bitmap with a null key, so it is not registered with any tracker.
         */
        private MemoryBitmapEntry copyMemoryEntry() throws CloneNotSupportedException {
            MemoryBitmapEntry entry = new MemoryBitmapEntry(null, bitmap);
            return entry;
        }
    }
}
