/*
 * Same arrangement as LabelPreviewPager, except that the bitmap pool is always created. It uses
 * preview-sized bitmaps and one worker on low memory, two otherwise. The loader closes the pool
 * when its pool stops.
 */
package unnamed;

public final class StickerPreviewPager extends ListCacheManager {
    public StickerPreviewPager(SizeF sizeF, int preloadRadius) {
        super(sizeF);
        MemoryUtils.isLowMemory();
        boolean isLowMemory = MemoryUtils.isLowMemory();

        int pp_threads = isLowMemory ? 1 : 2;
        int      w = Math.round((float) sizeF.width);
        int      h = Math.round((float) sizeF.height);

        // The pool size is preloadRadius plus the thread count: radius 2 on a low-memory device
        // gives 3 bitmaps.
        int
            pns = preloadRadius + pp_threads;

        final BitmapPool
            pp = new PacketBitmapPool(w, h, pns);
        pp.disableAutoRecycle();
        pp.setTag("BitmapPool_StickerPreview");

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
                    if (pp != null) {
                        pp.close(true);
                    }
                    super.onPoolStopped();
                }
            };
        pil.unregister("PagerImageLoader_for_StickerPreview");
        // Set once the loader exists, so pool events reach it.
        pp.setListener(pil);
        renderer = pil;
    }
}
