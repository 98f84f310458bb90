package unnamed;

/**
 * Exposes the four stores that the renderers read their textures from.
 */
public interface ImageCacheProvider extends CoreCacheProvider
{
    ResourceHandle getBitmapMemCacheManager();

    PreferenceStore getTemplateCacheManager();

    BitmapCacheManager getFramePreviewCacheManager();

    LayerProvider getMiscCacheManager();
}
