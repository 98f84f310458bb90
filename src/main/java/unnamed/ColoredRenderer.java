package unnamed;

public final class ColoredRenderer extends BaseRenderer
{
    /**
     * The out pool becomes the frame image pool and the four thumbnail pools.
     */
    public ColoredRenderer(final String name, final BitmapPool out)
    {
        final ImageCacheProvider source = AppGlobals.imageSource;
        final BitmapMemCacheManager handle = source.getBitmapMemCacheManager();
        final BitmapCacheManager dataStore = source.getFramePreviewCacheManager();

        primaryResource = new CacheLayers(
                listOf(handle.getValue()),
                null,
                null,
                null
        );

        moldThumbnailCaches = new CacheLayers(
                null,
                listOf(dataStore.getItem(name)),
                null,
                listOf(dataStore.getItem(name))
        );

        // One default value from the data store fills the first slot of both the grid and the
        // decor-layer thumbnail caches.
        BitmapCache tmp = dataStore.getDefault();

        gridThumbnailCaches = new CacheLayers(
                listOf(tmp),
                null,
                null,
                null
        );

        decorLayerThumbnailCaches = new CacheLayers(
                listOf(tmp),
                null,
                null,
                null
        );

        outPool = out;

        moldThumbnailPool = outPool;
        gridThumbnailPool = outPool;
        frameLayerThumbnailPool = outPool;
        decorLayerThumbnailPool = outPool;
		frameImagePool = outPool;
    }
    
    private BitmapPool outPool;

    @Override
    public final boolean isPaused()
    {
        // Returns false only when out is a PacketBitmapPool that is empty and cannot grow.
        return outPool == null ||
                !(outPool instanceof PacketBitmapPool) ||
                outPool.entryCount() > 0 ||
                ((PacketBitmapPool) outPool).canGrow();
    }



    @Override
    public final void onStart()
    {
        super.onStart();
		if(outPool != null)
		{
			outPool.close(true);
		}
		
		// After the pool is closed, the inherited options are released too.
		if(options != null)
		{
			options.close();
		}
    }
}
