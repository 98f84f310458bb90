package unnamed;

/**
 * Exposes the four stores that the renderers read their textures from.
 */
public interface ImageCacheService2 extends CacheProvider2
{
    ResourceHandle getBitmapMemCacheManager();

    PreferenceStore getTemplateCacheManager();

    DataStore getFramePreviewCacheManager();

    Provider getMiscCacheManager();
}
