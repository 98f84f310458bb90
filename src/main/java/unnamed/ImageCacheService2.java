package unnamed;

/**
 * Exposes the four stores that the renderers read their textures from.
 */
public interface ImageCacheService2 extends CacheProvider2
{
    ResourceHandle getResourceHandle();

    PreferenceStore getPreferenceStore();

    ItemStore getDataStore();

    LayerProvider getProvider();
}
