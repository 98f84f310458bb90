/*
 * Single lazily created renderer: one resource-loader pool serves as both patternPool and
 * primaryBitmap, and options holds the image source's memory cache.
 */
package unnamed;

public final class CachedRenderer extends BaseRenderer
{
    private static CachedRenderer instance;

    public static synchronized CachedRenderer getInstance()
    {
        if(instance == null)
        {
            instance = new CachedRenderer();
        }

        return instance;
    }

    private CachedRenderer()
    {
        final ImageCacheProvider source = AppGlobals.imageSource;
        final BitmapPoolProvider tmp = AppGlobals.resourceLoader;
		
        // One bitmap pool serves as patternPool and as primaryBitmap.
        patternPool = primaryBitmap = tmp.getBitmapPool();
		// The memory cache is cast, so a cache of another type fails with ClassCastException.
		options = (MemoryBitmapCache) source.getMemoryCache();
    }
}
