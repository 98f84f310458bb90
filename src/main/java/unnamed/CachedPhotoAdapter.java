/*
 * Adapter for slot 0 that registers itself as that slot's provider and can clear the renderer.
 */
package unnamed;

public abstract class CachedPhotoAdapter extends BasePhotoAdapter {
    public CachedPhotoAdapter(ImageCacheManager cacheManager) {
        super(cacheManager, 0);
        // The renderer prefetches one slot, matching the single slot 0 this adapter registers for.
        cacheManager.renderer.prefetch(1);
        cacheManager.setProvider(0, this);
    }

    public final void clear() {
        cacheManager.renderer.clear();
    }
}
