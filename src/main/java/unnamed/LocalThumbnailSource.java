/*
 * Loader configuration for local thumbnails. getFetcher returns the thumbnail bitmap pool, getPool
 * returns cache layers built from the image source's cache store, and the local pool is kept in
 * the inherited primaryBitmap field. onStop releases the thumbnail pool after the superclass
 * stops.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.LocalThumbnail;

public final class LocalThumbnailSource extends DefaultLoaderConfig {
    private static LocalThumbnailSource instance;

    private BitmapPool thumbPool;

    private CacheLayers cacheLayers;

    public static synchronized LocalThumbnailSource getInstance() {
        if (instance == null) {
            instance = new LocalThumbnailSource();
        }
        return instance;
    }

    /**
     * getInstance uses this constructor, which leaves every field null, so the shared instance's
     * isPaused returns true and its getters return null.
     */
    public LocalThumbnailSource() {
    }

    public LocalThumbnailSource(final SizeF displaySize, final LocalThumbnail.Size entrySize, final BitmapPool thumbPool, final BitmapPool localPool) {
        final CacheProvider cacheProvider = AppGlobals.imageSource.getCacheStore();

        // The second and fourth arguments each get a one-element list holding the cache for this
        // display size and entry size; the first and third are null.
        this.cacheLayers = new CacheLayers(null, listOf(cacheProvider.getCacheFor(displaySize, entrySize)), null, listOf(cacheProvider.getCacheFor(displaySize, entrySize)));
        this.thumbPool = thumbPool;
        this.primaryBitmap = localPool;
    }

    @Override
    public final void onStop() {
        super.onStop();
        releaseResource(this.thumbPool);
    }

    /**
     * Reports room for another load unless thumbPool is a PacketBitmapPool that has no entries and
     * cannot grow. Any other pool, or no pool, always counts as free.
     */
    @Override
    public final boolean isPaused() {
        return this.thumbPool == null || !(this.thumbPool instanceof PacketBitmapPool) || this.thumbPool.entryCount() > 0 || ((PacketBitmapPool) this.thumbPool).canGrow();
    }

    @Override
    public final CacheLayers getPool() {
        return this.cacheLayers;
    }

    @Override
    public final BitmapPool getFetcher() {
        return this.thumbPool;
    }

}
