/*
 * Sets up the renderer for template previews. It sizes a packet pool and an optional LRU pool from
 * the thread count and wires them into a PatternRenderer driven by a PagerImageLoader. Closing the
 * pools and clearing the template memory cache are tied to the loader's stop callbacks.
 */
package unnamed;

/**
 * Responsible for drawing template previews.
 */
public final class LayoutPreviewLoaderManager extends ListCacheManager {

  public LayoutPreviewLoaderManager(SizeF currentSize, int maxPreviewItems) {
    super(currentSize);
    int renderedWidth = (int) currentSize.width;
    int renderedHeight = (int) currentSize.height;

    // Pool capacity is two bitmaps per thread plus one per preview item; for example, 2 threads
    // and 10 items give 14.
    int threadCount = MemoryUtils.isLowMemory() ? 1 : 2;
    final BitmapPool pool = new PacketBitmapPool(threadCount * 2 + maxPreviewItems);
    pool.setTag("BitmapPool_Template");
    final BitmapPool localPool;
    if (!PlatformFeatures.disableLocalPool) {
      // The local pool uses the preview size truncated to ints, so 120.7 x 90.2 gives 120 x 90.
      localPool = new LruBitmapPool(renderedWidth, renderedHeight, threadCount, threadCount);
    } else {
      localPool = null;
    }
    if (localPool != null) {
      localPool.setTag("BitmapPool_LocalForTemplate");
    }

    renderer =
        new PagerImageLoader(threadCount, new PatternRenderer(pool, localPool)) {
          @Override
          protected void releaseSource() {
            super.releaseSource();
          }
          @Override
          protected void onStopping() {
            super.onStopping();
            // Runs after the base stopping logic and evicts the layout preview memory cache of
            // local photos.
            ImageCacheService.getInstance().getTemplateCacheManager().clear();
          }
          @Override
          public void onPoolStopped() {
            pool.close(true);
            if (localPool != null) {
              localPool.close(true);
            }
            super.onPoolStopped();
          }
        };
    renderer.unregister("PagerImageLoader_for_LayoutPreview");
    // The cast succeeds only if the loader is a Releasable at runtime; otherwise the constructor
    // throws ClassCastException.
    pool.setListener((Releasable) renderer);
  }

}
