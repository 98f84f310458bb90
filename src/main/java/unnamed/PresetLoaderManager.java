/*
 * Builds the renderer for preset previews in the same way as the layout preview manager but
 * without a local pool. A packet pool sized from the thread count and request limit feeds a
 * LayeredRenderer together with the caller's basePool.
 */
package unnamed;

/**
 * Renders preset previews.
 */
public final class PresetLoaderManager extends ListCacheManager {

  public PresetLoaderManager(SizeF defaultSize, int maxLoadRequests, BitmapPool basePool) {
    super(defaultSize);
    int threadCount = MemoryUtils.isLowMemory() ? 1 : 2;
    final BitmapPool pool = new PacketBitmapPool(threadCount * 2 + maxLoadRequests);
    pool.setTag("BitmapPool_Preset");
    renderer =
        new PagerImageLoader(threadCount, new LayeredRenderer(pool, basePool)) {
          @Override
          protected void releaseSource() {
            super.releaseSource();
          }
          @Override
          protected void onStopping() {
            super.onStopping();
          }
          @Override
          public void onPoolStopped() {
            // Only the pool created here is closed; basePool comes from the caller and is left
            // open.
            pool.close(true);
            super.onPoolStopped();
          }
        };
    renderer.unregister("PagerImageLoader_for_PresetPreview");
    pool.setListener((Releasable) renderer);
  }

}
