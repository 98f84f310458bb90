/*
 * Renderer for one key: mold thumbnails come from the frame preview cache and decor thumbnails
 * from the cache store under that key. The four thumbnail pools share one private LRU pool of size
 * 2, which onStart closes.
 */
package unnamed;

public final class PoolAssetRenderer extends BaseRenderer
{
	private BitmapPool assetPool;

    public PoolAssetRenderer(final String key)
    {
        ImageCacheProvider source = AppGlobals.imageSource;
        ItemProvider cacheStore = (ItemProvider) source.getCacheStore();
        BitmapMemCacheManager resourceHandle = source.getBitmapMemCacheManager();
        BitmapCacheManager dataStore = source.getFramePreviewCacheManager();

        // Only the first slot of these caches is filled.
        primaryResource = new CacheLayers(
                listOf(resourceHandle.getValue()),
                null,
                null,
                null
        );

        moldThumbnailCaches = null;

        moldThumbnailCaches = new CacheLayers(
                null,
                listOf(dataStore.getItem(key)),
                null,
                listOf(dataStore.getItem(key))
        );

        decorLayerThumbnailCaches = new CacheLayers(
                null,
                listOf(cacheStore.findItem(key)),
                null,
                listOf(cacheStore.findItem(key))
        );

        // Clears the overlay and the label background caches that the BaseRenderer constructor set.
        overlay = null;
        labelBackgroundCaches = null;
		// With pooling disabled, assetPool is null, so the four thumbnail pools are null too and
		// onStart skips the close.
		assetPool = (PlatformFeatures.poolingDisabled ? null : new LruBitmapPool(2));
		if(assetPool != null)
		{
			assetPool.setTag("AR_Pool");
		}
		
		// One pool serves the four thumbnail pools.
		moldThumbnailPool = gridThumbnailPool = frameLayerThumbnailPool = decorLayerThumbnailPool = assetPool;
    }

    @Override
    public final void onStart()
    {
        // The superclass start runs before the private pool is closed.
        super.onStart();
		if(assetPool != null)
		{
			assetPool.close(true);
		}
    }
}
