/*
 * Renderer whose primaryResource holds the memory-cache manager's value in its first and third
 * slots; overlay and label background caches are cleared.
 */
package unnamed;

public final class EmptyRenderer extends BaseRenderer
{
    public EmptyRenderer()
    {
        final ImageCacheProvider cache = AppGlobals.imageSource;

        this.primaryResource = new CacheLayers(
                listOf(cache.getBitmapMemCacheManager().getValue()),
                null,
                listOf(cache.getBitmapMemCacheManager().getValue()),
                null
        );

        this.overlay = null;
        this.labelBackgroundCaches = null;
    }
}
