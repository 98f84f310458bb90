/*
 * Groups four lists of BitmapCache, for memory, disk, thumbnail and fallback caches, set together
 * through the constructor and read through the getters. The constructor stores each list reference
 * as passed without copying it, so the getters return the caller's own lists.
 */
package unnamed;

import java.util.List;

public final class CacheLayers {
    protected List<BitmapCache> memoryCaches;
    protected List<BitmapCache> diskCaches;
    protected List<BitmapCache> thumbnailCaches;
    protected List<BitmapCache> fallbackCaches;

    /**
     * All four lists stay null, and each getter returns null, until the other constructor is used.
     */
    public CacheLayers() {
    }

    public CacheLayers(List<BitmapCache> memoryCaches, List<BitmapCache> diskCaches, List<BitmapCache> thumbnailCaches, List<BitmapCache> fallbackCaches) {
        this.memoryCaches = memoryCaches;
        this.diskCaches = diskCaches;
        this.thumbnailCaches = thumbnailCaches;
        this.fallbackCaches = fallbackCaches;
    }

    public final List<BitmapCache> getMemoryCaches() {
        return memoryCaches;
    }

    public final List<BitmapCache> getDiskCaches() {
        return diskCaches;
    }

    public final List<BitmapCache> getThumbnailCaches() {
        return thumbnailCaches;
    }

    public final List<BitmapCache> getFallbackCaches() {
        return fallbackCaches;
    }
}
