/*
 * Sets up the cache manager for fill previews. It builds a packet bitmap pool sized to the
 * preferred preview size and a paged image loader that draws through that shared pool. When the
 * loader's pool stops, it closes the pool.
 */
package unnamed;

public final class FillPreviewImageLoader extends ListCacheManager {

    public FillPreviewImageLoader(SizeF preferredSize, int previewRequestSize) {
        super(preferredSize);

        MemoryUtils.isLowMemory();

        final boolean lowMemoryDevice = MemoryUtils.isLowMemory();

        // Low-memory devices get 2 render threads, others 3.
        final int threadCount = lowMemoryDevice ? 2 : 3;

        // For example, a preview request size of 10 on a normal device gives 10 + 3 = 13 slots
        // preloaded in the pool.
        int preloadSize = previewRequestSize + threadCount;

        int poolSize = Math.round((float) preferredSize.width);
        int poolSize2 = Math.round((float) preferredSize.height);

        BitmapPool pool;

        pool = new PacketBitmapPool(poolSize, poolSize2, preloadSize);

        // The loader releases pooled bitmaps through the listener set below rather than the pool
        // recycling them itself.
        pool.disableAutoRecycle();
        pool.setTag("BitmapPool_FillPreview");

        this.renderer = new PagerImageLoader(threadCount, new SharedPoolRenderer(pool)) {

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

                // The pool is closed with true only after the loader reports its pool stopped, and
                // before the superclass handles that event.
                if (pool != null) {
                    pool.close(true);
                }

                super.onPoolStopped();
            }
        };

        this.renderer.unregister("PagerImageLoader_for_FillPreview");

        // Makes the renderer the pool's listener.
        pool.setListener((Releasable) this.renderer);
    }

}
