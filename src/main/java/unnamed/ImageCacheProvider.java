/*
 * Adds four cache managers to CoreCacheProvider; the renderers reach them through
 * AppGlobals.imageSource.
 */
package unnamed;

public interface ImageCacheProvider extends CoreCacheProvider
{
    BitmapMemCacheManager getBitmapMemCacheManager();

    TemplateCacheManager getTemplateCacheManager();

    BitmapCacheManager getFramePreviewCacheManager();

    LayerProvider getMiscCacheManager();
}
