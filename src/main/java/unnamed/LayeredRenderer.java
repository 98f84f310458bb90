/*
 * Renderer that reads its primary, mold thumbnail and decor thumbnail caches from the template
 * cache manager. It puts the output pool in the frame image pool and all four thumbnail pools.
 */
package unnamed;

public final class LayeredRenderer extends BaseRenderer
{
    /**
     * Leaves every field as the BaseRenderer constructor set it.
     */
    LayeredRenderer()
    {
		
	}
	
    /**
     * Unlike PatternRenderer, the frame image pool gets output rather than input. The input pool is used only as
     * primaryBitmap.
     */
    public LayeredRenderer(final BitmapPool output, final BitmapPool input)
    {
        final TemplateCacheManager value = AppGlobals.imageSource.getTemplateCacheManager();

        primaryResource = new CacheLayers(
                listOf(value.getEntries()),
                null,
                null,
                null
        );

        // Clears the label background caches the base constructor built.
        labelBackgroundCaches = null;

        // The keys cache fills the second and fourth slots, following the base layout.
        moldThumbnailCaches = new CacheLayers(
                null,
                listOf(value.getKeys()),
                null,
                listOf(value.getKeys())
        ); 

        decorLayerThumbnailCaches = new CacheLayers(
                null,
                listOf(value.getValues()),
                null, 
                listOf(value.getValues()) 
        );

        moldThumbnailPool = output;
        gridThumbnailPool = output;
        frameLayerThumbnailPool = output;
        decorLayerThumbnailPool = output;

        frameImagePool = output;
        
        primaryBitmap = input;
    }
}
