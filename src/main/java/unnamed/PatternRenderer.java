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
     * The output pool serves getPreset1 to getPreset4. The input pool becomes both pool and
     * primaryBitmap.
     */
    public PatternRenderer(final BitmapPool output, final BitmapPool input)
    {
        final PreferenceStore value = AppGlobals.imageSource.getTemplateCacheManager();

        primaryResource = new CacheLayers(
                listOf(value.getEntries()),
                null,
                null,
                null
        );

        shadowTexture = null;


        // Fetched once, so both slots hold the same value, whereas getValues is called twice
        // below.
        BitmapCache tmp = value.getKeys();

        secondaryTexture = new CacheLayers(
                null,
                listOf(tmp),
                null,
                listOf(tmp)
        );

        overlay = null;

        maskTexture = new CacheLayers(
                null,
                listOf(value.getValues()),
                null,
                listOf(value.getValues())
        );


        pool14 = output;

        pool6 = pool14;
        pool7 = pool14;
        pool8 = pool14;
        pool9 = pool14;

        pool = input;

        primaryBitmap = input;
    }

    private BitmapPool pool14;

    @Override
    public final boolean isPaused()
    {
        // Returns false only when output is a PacketBitmapPool that is empty and cannot grow.
        return pool14 == null ||
                !(pool14 instanceof PacketBitmapPool) ||
                pool14.entryCount() > 0 ||
                ((PacketBitmapPool) pool14).canGrow();
    }

}
