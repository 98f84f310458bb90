/*
 * Builds a pager image cache for label previews. A pool of preview-sized bitmaps is created unless
 * the platform disables pooling. It feeds a PagerImageLoader with one worker on low memory and two
 * otherwise. The loader closes the pool once its pool stops and is set as the pool's listener.
 */
package unnamed;

public final class LabelPreviewPager extends ListCacheManager {
    public LabelPreviewPager(SizeF sizeF, int preloadRadius) {
        super(sizeF);
        boolean isLowMemory = MemoryUtils.isLowMemory();

        int pp_threads = isLowMemory ? 1 : 2;
        int      w = Math.round((float) sizeF.width);
        int      h = Math.round((float) sizeF.height);

        // The pool holds the preload window plus one bitmap per worker: radius 3 with two threads
        // gives 5.
        int
            pns = preloadRadius + pp_threads;

        BitmapPool
            pp = PlatformFeatures.disableBitmapPool ? null : new PacketBitmapPool(w, h, pns);

        if (pp != null) {
            pp.disableAutoRecycle();
            pp.setTag("BitmapPool_LabelPreview");
        }
        // A final copy lets the anonymous loader close the pool, which may be null.
        final BitmapPool
            localPool = pp;
        PagerImageLoader
            pil = new PagerImageLoader(
                pp_threads,
                new SharedPoolRenderer(pp)
            ) {
                @Override
                protected final void releaseSource() {
                    super.releaseSource();
                }

                @Override
                protected final void onStopping() {
                    super.onStopping();
                }

                @Override
                public final void onPoolStopped() {
                    if (localPool != null) {
                        localPool.close(true);
                    }
                    super.onPoolStopped();
                }
            };
        pil.unregister("PagerImageLoader_for_LabelPreview");
        renderer = pil;

        if (pp != null) {
            pp.setListener(pil);
        }
    }
}
