package unnamed;

/**
 * Gives access to the memory cache, the cache store and the image-info callback.
 */
public interface CacheProvider2 {

	BitmapPool3 getMemoryCache();
	CacheProvider getCacheStore();
	ImageInfoCache getCallback();
}
