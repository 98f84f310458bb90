package unnamed;

/**
 * Exposes the four stores that the renderers read their textures from.
 */
public interface ImageCacheProvider extends CoreCacheProvider
{
    ResourceHandle getBitmapMemCacheManager();

    PreferenceStore getTemplateCacheManager();

    DataStore getFramePreviewCacheManager();

    Provider getMiscCacheManager();
}
