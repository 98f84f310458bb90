package unnamed;

public final class PoolAssetRenderer extends BaseRenderer
{
	private BitmapPool pool11;

    public PoolAssetRenderer(final String key)
    {
        ImageCacheProvider source = AppGlobals.imageSource;
        ItemProvider cacheStore = (ItemProvider) source.getCacheStore();
        ResourceHandle resourceHandle = source.getBitmapMemCacheManager();
        DataStore dataStore = source.getFramePreviewCacheManager();

        // Only the first slot of this texture is filled.
        primaryResource = new CacheLayers(
                listOf(resourceHandle.getValue()),
                null,
                null,
                null
        );

        secondaryTexture = null;

        // getItem(key) is called once for each of the two filled slots.
        secondaryTexture = new CacheLayers(
                null,
                listOf(dataStore.getItem(key)),
                null,
                listOf(dataStore.getItem(key))
        );

        maskTexture = new CacheLayers(
                null,
                listOf(cacheStore.findItem(key)),
                null,
                listOf(cacheStore.findItem(key))
        );

        // Clears the overlay and shadow textures that the BaseRenderer constructor set.
        overlay = null;
        shadowTexture = null;
		// When pooling is disabled the pool is null, and the null checks below depend on that.
		pool11 = (PlatformFeatures.poolingDisabled ? null : new LruBitmapPool(2));
		if(pool11 != null)
		{
			pool11.setTag("AR_Pool");
		}
		
		// One pool serves getPreset1 to getPreset4.
		pool6 = pool7 = pool8 = pool9 = pool11;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
		if(pool11 != null)
		{
			pool11.close(true);
		}
    }
}
