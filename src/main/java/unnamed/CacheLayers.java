package unnamed;

import java.util.List;

/**
 * Groups caches by tier. The lists are stored as passed in, and all stay null after the
 * no-argument constructor.
 */
public final class CacheLayers {
    protected List<BitmapPool3> memoryCaches;
    protected List<BitmapPool3> diskCaches;
    protected List<BitmapPool3> thumbnailCaches;
    protected List<BitmapPool3> fallbackCaches;

    public CacheLayers() {
    }

    public CacheLayers(List<BitmapPool3> memoryCaches, List<BitmapPool3> diskCaches, List<BitmapPool3> thumbnailCaches, List<BitmapPool3> fallbackCaches) {
        this.memoryCaches = memoryCaches;
        this.diskCaches = diskCaches;
        this.thumbnailCaches = thumbnailCaches;
        this.fallbackCaches = fallbackCaches;
    }

    public final List<BitmapPool3> getMemoryCaches() {
        return memoryCaches;
    }

    public final List<BitmapPool3> getDiskCaches() {
        return diskCaches;
    }

    public final List<BitmapPool3> getThumbnailCaches() {
        return thumbnailCaches;
    }

    public final List<BitmapPool3> getFallbackCaches() {
        return fallbackCaches;
    }
}
