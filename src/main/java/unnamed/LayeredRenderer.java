package unnamed;

public final class LayeredRenderer extends BaseRenderer
{
    /**
     * Package-private. It leaves fields as the BaseRenderer constructor set them.
     */
    LayeredRenderer()
    {
		
	}
	
    /**
     * Unlike PatternRenderer, pool gets output rather than input. The input pool is used only as
     * primaryBitmap.
     */
    public LayeredRenderer(final BitmapPool output, final BitmapPool input)
    {
        final PreferenceStore value = AppGlobals.imageSource.getTemplateCacheManager();

        primaryResource = new CacheLayers(
                listOf(value.getEntries()),
                null,
                null,
                null
        );

        shadowTexture = null;

        secondaryTexture = new CacheLayers(
                null,
                listOf(value.getKeys()),
                null,
                listOf(value.getKeys())
        ); 

        maskTexture = new CacheLayers(
                null,
                listOf(value.getValues()),
                null, 
                listOf(value.getValues()) 
        );

        pool6 = output;
        pool7 = output;
        pool8 = output;
        pool9 = output;

        pool = output;
        
        primaryBitmap = input;
    }
}
