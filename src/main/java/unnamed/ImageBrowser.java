/*
 * Sets up a renderer's image sources from global cache providers. The primary resource reads from
 * the bitmap memory cache. Grid and decor thumbnails read from the default frame preview cache,
 * placed in the first and third CacheLayers slots. Both thumbnail pools take the resource loader's
 * scratch pool.
 */
package unnamed;

public final class ImageBrowser extends BaseRenderer {
    private BitmapPool bitmapPool;

    public ImageBrowser() {
        ImageCacheProvider ics = AppGlobals.imageSource;
        BitmapMemCacheManager      rh = ics.getBitmapMemCacheManager();
        BitmapCacheManager           ds = ics.getFramePreviewCacheManager();
        BitmapPoolProvider rl = AppGlobals.resourceLoader;
        primaryResource = new CacheLayers(listOf(rh.getValue()), null, null, null);

        BitmapCache dft = ds.getDefault();
        gridThumbnailCaches = new CacheLayers(listOf(dft), null, listOf(dft), null);
        decorLayerThumbnailCaches = new CacheLayers(listOf(dft), null, listOf(dft), null);
        bitmapPool = rl.getScratchPool();
        // gridThumbnailPool and decorLayerThumbnailPool alias bitmapPool, which onStart closes.
        gridThumbnailPool = bitmapPool;
        decorLayerThumbnailPool = bitmapPool;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The pool is closed after the superclass start; the null check covers a provider that
        // returned none.
        if (bitmapPool != null) {
            bitmapPool.close(true);
        }
    }
}
