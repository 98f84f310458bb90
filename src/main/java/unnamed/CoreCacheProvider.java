package unnamed;

/**
 * Gives access to the memory cache, the cache store and the image-info cache.
 */
public interface CoreCacheProvider {

	BitmapCache getMemoryCache();
	CacheProvider getCacheStore();
	ImageInfoCache getImageInfoCache();
}
