package unnamed;

public final class TexturedRenderer extends BaseRenderer
{
    public TexturedRenderer(final String name)
    {
        final ImageCacheProvider source = AppGlobals.imageSource;
        final ItemProvider cacheStore = (ItemProvider) source.getCacheStore();
        final BitmapMemCacheManager handle = source.getBitmapMemCacheManager();
        final BitmapPoolProvider tmp = AppGlobals.resourceLoader;

        this.primaryResource = new CacheLayers(
                listOf(handle.getValue()),
                null,
                null,
                null
        );

        this.labelBackgroundCaches = null;
        this.overlay = null;

        decorLayerThumbnailCaches = new CacheLayers(
                null,
                listOf(cacheStore.findItem(name)),
                null,
                listOf(cacheStore.findItem(name))
        );

        // The shared output pool serves the four thumbnail pools.
        outputPool = tmp.getOutputPool();

        moldThumbnailPool = gridThumbnailPool = frameLayerThumbnailPool = decorLayerThumbnailPool = outputPool;

        // A private pool of capacity 1, unless pooling is disabled. In that case the frame image
        // pool falls back to the shared output pool.
        privatePool = PlatformFeatures.poolingDisabled ? null : new LruBitmapPool(1);

        frameImagePool = privatePool != null ? privatePool : outputPool;
        primaryBitmap = privatePool;
    }


    private BitmapPool outputPool;

    private BitmapPool privatePool;

    @Override
    public final void onStart()
    {
        // Both pools are closed after the superclass starts.
        super.onStart();
		
		if(outputPool != null)
		{
			outputPool.close(true);
		}
		
		if(privatePool != null)
		{
			privatePool.close(true);
		}
    }
}
