/*
 * Sets up the cache manager for frame previews. It chooses a simple or packet bitmap pool by a
 * platform flag and scales the pool and thread count down on low-memory devices. It draws through
 * a colored renderer set up with the given default renderer name. When the loader's pool stops, it
 * closes the pool.
 */
package unnamed;

public final class FramePreviewImageLoader extends ListCacheManager {


    public FramePreviewImageLoader(SizeF preferredSize, int previewRequestSize, String defaultRenderer) {
        super(preferredSize);

        // Used only by the simple pool: 10 on low-memory devices, 20 otherwise.
        int poolSize = MemoryUtils.isLowMemory() ? 10 : 20;
        int threadCount = MemoryUtils.isLowMemory() ? 1 : 2;



        int poolSize1 = Math.round((float) preferredSize.width);
        int poolSize2 = Math.round((float) preferredSize.height);

        // Each thread accounts for two extra slots. For example, a request size of 8 with 2
        // threads gives 8 + 4 = 12.
        int preloadSize = previewRequestSize + threadCount * 2;
        BitmapPool pool;

        if(PlatformFeatures.useSimplePool) {

            pool = new BitmapPool(poolSize);

        } else {
            pool = new PacketBitmapPool(poolSize1, poolSize2, preloadSize);
        }

        pool.disableAutoRecycle();
        pool.setTag("BitmapPool_FramePreview");

        // A final copy so the anonymous loader can close this pool when its pool stops.
        final BitmapPool poolRef = pool;

        this.renderer = new PagerImageLoader(threadCount, new ColoredRenderer(defaultRenderer, pool)) {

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

                if (poolRef != null) {
                    poolRef.close(true);
                }

                super.onPoolStopped();
            }
        };

        // Cancels any requests under the default renderer name right after the loader is built.
        this.renderer.cancelRequests(defaultRenderer);

        this.renderer.unregister("PagerImageLoader_for_FramePreview");

        pool.setListener((Releasable) this.renderer);

    }

}
