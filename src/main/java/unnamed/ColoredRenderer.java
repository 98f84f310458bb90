package unnamed;

public final class ColoredRenderer extends BaseRenderer
{
    /**
     * The out pool becomes pool and the pool behind getPreset1 to getPreset4.
     */
    public ColoredRenderer(final String name, final BitmapPool out)
    {
        final ImageCacheProvider source = AppGlobals.imageSource;
        final ResourceHandle handle = source.getBitmapMemCacheManager();
        final DataStore dataStore = source.getFramePreviewCacheManager();

        primaryResource = new CacheLayers(
                listOf(handle.getValue()),
                null,
                null,
                null
        );

        secondaryTexture = new CacheLayers(
                null,
                listOf(dataStore.getItem(name)),
                null,
                listOf(dataStore.getItem(name))
        );

        // One default value from the data store fills the first slot of both the overlay and the
        // mask textures.
        BitmapCache tmp = dataStore.getDefault();

        overlayTexture = new CacheLayers(
                listOf(tmp),
                null,
                null,
                null
        );

        maskTexture = new CacheLayers(
                listOf(tmp),
                null,
                null,
                null
        );

        pool13 = out;

        pool6 = pool13;
        pool7 = pool13;
        pool8 = pool13;
        pool9 = pool13;
		pool = pool13;
    }
    
    private BitmapPool pool13;

    @Override
    public final boolean isPaused()
    {
        // Returns false only when out is a PacketBitmapPool that is empty and cannot grow.
        return pool13 == null ||
                !(pool13 instanceof PacketBitmapPool) ||
                pool13.entryCount() > 0 ||
                ((PacketBitmapPool) pool13).canGrow();
    }



    @Override
    public final void onStart()
    {
        super.onStart();
		if(pool13 != null)
		{
			pool13.close(true);
		}
		
		// After the pool is closed, the inherited options are released too.
		if(options != null)
		{
			options.close();
		}
    }
}
