package unnamed;

public final class PatternRenderer extends BaseRenderer
{
	/**
	 * Leaves every field as the BaseRenderer constructor set it.
	 */
	private PatternRenderer()
	{
		
	}
	
    /**
     * The output pool serves the four thumbnail pools. The input pool becomes both the frame
     * image pool and primaryBitmap.
     */
    public PatternRenderer(final BitmapPool output, final BitmapPool input)
    {
        final TemplateCacheManager value = AppGlobals.imageSource.getTemplateCacheManager();

        primaryResource = new CacheLayers(
                listOf(value.getEntries()),
                null,
                null,
                null
        );

        labelBackgroundCaches = null;


        // Fetched once, so both slots hold the same value, whereas getValues is called twice
        // below.
        BitmapCache tmp = value.getKeys();

        moldThumbnailCaches = new CacheLayers(
                null,
                listOf(tmp),
                null,
                listOf(tmp)
        );

        overlay = null;

        decorLayerThumbnailCaches = new CacheLayers(
                null,
                listOf(value.getValues()),
                null,
                listOf(value.getValues())
        );


        outputPool = output;

        moldThumbnailPool = outputPool;
        gridThumbnailPool = outputPool;
        frameLayerThumbnailPool = outputPool;
        decorLayerThumbnailPool = outputPool;

        frameImagePool = input;

        primaryBitmap = input;
    }

    private BitmapPool outputPool;

    @Override
    public final boolean isPaused()
    {
        // Returns false only when output is a PacketBitmapPool that is empty and cannot grow.
        return outputPool == null ||
                !(outputPool instanceof PacketBitmapPool) ||
                outputPool.entryCount() > 0 ||
                ((PacketBitmapPool) outputPool).canGrow();
    }

}
