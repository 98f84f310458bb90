package unnamed;

public final class TexturedRenderer extends BaseRenderer
{
    public TexturedRenderer(final String name)
    {
        final ImageCacheProvider source = AppGlobals.imageSource;
        final ItemProvider cacheStore = (ItemProvider) source.getCacheStore();
        final ResourceHandle handle = source.getBitmapMemCacheManager();
        final BitmapPoolProvider tmp = AppGlobals.resourceLoader;

        this.primaryResource = new CacheLayers(
                listOf(handle.getValue()),
                null,
                null,
                null
        );

        this.shadowTexture = null;
        this.overlay = null;

        maskTexture = new CacheLayers(
                null,
                listOf(cacheStore.findItem(name)),
                null,
                listOf(cacheStore.findItem(name))
        );

        // The shared output pool serves getPreset1 to getPreset4.
        pool12 = tmp.getOutputPool();

        pool6 = pool7 = pool8 = pool9 = pool12;

        // A private pool of capacity 1, unless pooling is disabled. In that case pool falls back
        // to the shared output pool.
        pool22 = PlatformFeatures.poolingDisabled ? null : new LruBitmapPool(1);

        pool = pool22 != null ? pool22 : pool12;
        primaryBitmap = pool22;
    }


    private BitmapPool pool12;

    private BitmapPool pool22;

    @Override
    public final void onStart()
    {
        // Both pools are closed after the superclass starts.
        super.onStart();
		
		if(pool12 != null)
		{
			pool12.close(true);
		}
		
		if(pool22 != null)
		{
			pool22.close(true);
		}
    }
}
