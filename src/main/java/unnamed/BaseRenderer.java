/*
 * Shared renderer base that fills five cache layers from the cache store and leaves every bitmap
 * pool and the remaining caches null for subclasses to set. Every getter is final and returns the
 * field as it stands, so a field a subclass never sets reads as null. onStop releases all ten pool
 * fields once the superclass stop has run.
 */
package unnamed;

/**
 * Holds a bitmap pool and the caches for each kind of image that an EffectProvider serves.
 */
public abstract class BaseRenderer extends DefaultLoaderConfig implements EffectProvider
{
    protected CacheLayers frameImageCaches;
    protected CacheLayers stickerCaches;
    protected CacheLayers labelBackgroundCaches;
    protected CacheLayers patternCaches;
    protected CacheLayers frameLayerThumbnailCaches;
    protected CacheLayers photoCaches;
    protected CacheLayers moldThumbnailCaches;
    
    public CacheLayers gridThumbnailCaches;
    public CacheLayers decorLayerThumbnailCaches;
    protected CacheLayers overlay;
    
    protected BitmapPool frameImagePool;
    protected BitmapPool sharedPhotoPool;
    protected BitmapPool stickerPool;
    protected BitmapPool labelBackgroundPool;
    protected BitmapPool patternPool;
    protected BitmapPool moldThumbnailPool;
    public BitmapPool gridThumbnailPool;
    protected BitmapPool frameLayerThumbnailPool;
    public BitmapPool decorLayerThumbnailPool;
    protected BitmapPool labelThumbnailPool;

    public BaseRenderer()
    {
        // The store is cast to ItemProvider, so a store of another type fails here with
        // ClassCastException.
        final ItemProvider cacheStore = (ItemProvider) AppGlobals.imageSource.getCacheStore();

        // Each of these five layers has one store cache in its second and fourth slots and null in
        // the first and third; each kind of image gets a different store cache.
        frameImageCaches = new CacheLayers(
                null,
                listOf(cacheStore.getPrimary()),
                null,
                listOf(cacheStore.getPrimary())
        );

        stickerCaches = new CacheLayers(
                null,
                listOf(cacheStore.getTertiary()),
                null,
                listOf(cacheStore.getTertiary())
        );

        labelBackgroundCaches = new CacheLayers(
                null,
                listOf(cacheStore.getQuaternary()),
                null,
                listOf(cacheStore.getQuaternary())
        );

        patternCaches = new CacheLayers(
                null,
                listOf(cacheStore.getFallback()),
                null,
                listOf(cacheStore.getFallback())
        );

        frameLayerThumbnailCaches = new CacheLayers(
                null,
                listOf(cacheStore.getSecondary()),
                null,
                listOf(cacheStore.getSecondary())
        );

        // Subclasses that do not set overlay keep this null.
        overlay = null;
    }

    /**
     * Subclasses set the four thumbnail pools to one pool.
     */
    @Override
    public final BitmapPool getMoldThumbnailPool()
    {
        // Null unless the subclass sets it; several subclasses point all four thumbnail pools at
        // one instance.
        return moldThumbnailPool;
    }

    @Override
    public final BitmapPool getFrameLayerThumbnailPool()
    {
        return frameLayerThumbnailPool;
    }

    @Override
    public final BitmapPool getDecorLayerThumbnailPool()
    {
        return decorLayerThumbnailPool;
    }

    @Override
    public final BitmapPool getGridThumbnailPool()
    {
        return gridThumbnailPool;
    }

    @Override
    public final BitmapPool getLabelThumbnailPool()
    {
        return labelThumbnailPool;
    }

    @Override
    public final BitmapPool getFrameImagePool()
    {
        return frameImagePool;
    }

    @Override
    public final BitmapPool getSharedPhotoPool()
    {
        return sharedPhotoPool;
    }

    @Override
    public final BitmapPool getStickerPool()
    {
        return stickerPool;
    }

    @Override
    public final BitmapPool getLabelBackgroundPool()
    {
        return labelBackgroundPool;
    }

    @Override
    public final BitmapPool getPatternPool()
    {
        return patternPool;
    }

    @Override
    public final CacheLayers getMoldThumbnailCaches()
    {
        return moldThumbnailCaches;
    }

    @Override
    public final CacheLayers getFrameLayerThumbnailCaches()
    {
        return frameLayerThumbnailCaches;
    }

    @Override
    public final CacheLayers getDecorLayerThumbnailCaches()
    {
        return decorLayerThumbnailCaches;
    }

    @Override
    public final CacheLayers getGridThumbnailCaches()
    {
        return gridThumbnailCaches;
    }

    @Override
    public final CacheLayers getFrameImageCaches()
    {
        return frameImageCaches;
    }

    @Override
    public final CacheLayers getPhotoCaches()
    {
        return photoCaches;
    }

    @Override
    public final CacheLayers getStickerCaches()
    {
        return stickerCaches;
    }

    @Override
    public final CacheLayers getLabelBackgroundCaches()
    {
        return labelBackgroundCaches;
    }

    @Override
    public final CacheLayers getPatternCaches()
    {
        return patternCaches;
    }

    @Override
    public final DecodeResult getDisplayer()
    {
        // A new RendererSet is built on every call; none is kept.
        return new RendererSet();
    }
    
    @Override
    public void onStop()
    {
        // The superclass stop runs before any pool is released.
        super.onStop();
		// Subclasses often put one pool into several of these fields, so one pool can reach
		// releaseResource more than once. Fields never set are passed as they are, null.
		releaseResource(frameImagePool);
		releaseResource(sharedPhotoPool);
        releaseResource(stickerPool);
        releaseResource(labelBackgroundPool);
        releaseResource(patternPool);
        releaseResource(moldThumbnailPool);
        releaseResource(gridThumbnailPool);
        releaseResource(frameLayerThumbnailPool);
        releaseResource(decorLayerThumbnailPool);
        releaseResource(labelThumbnailPool);
    }
}
