/*
 * Builds the thumbnail loader for one list. It makes a packet pool sized to the grid's item count
 * plus a buffer, an optional LRU local pool, a LocalThumbnailSource over both, and a
 * PagerImageLoader whose stop clears both pools. The packet pool then reports to that loader as
 * its listener.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.LocalThumbnail;

public final class ThumbnailListCacheManager extends ListCacheManager {

    public ThumbnailListCacheManager(final SizeF displaySize, final LocalThumbnail.Size entrySize, final ThumbnailGridCalculator gridCalculator, int bufferSize, final String tag) {
        super(displaySize);
        // Unless the device reports low memory, the caller's bufferSize is replaced by 2. Example:
        // a grid count of 24 then gives a packet pool of 26 and a local pool of 4.
        if (!FileUtils.isLowMemory(AppGlobals.appContext)) {
            bufferSize = 2;
        }
        final int thumbListSize = bufferSize + gridCalculator.getRowCount();
        final PacketBitmapPool bitmapPool = new PacketBitmapPool(thumbListSize);
        bitmapPool.setTag("ThumbPool-" + tag + "-" + entrySize);
        final int localPoolSize = bufferSize + 2;
        final LruBitmapPool lruBitmapPool;
        // With Features.skipLocalPool set, no local pool is made and null is passed on instead.
        if (!Features.skipLocalPool) {
            lruBitmapPool = new LruBitmapPool(localPoolSize);
        } else {
            lruBitmapPool = null;
        }
        if (null != lruBitmapPool) {
            lruBitmapPool.setTag("LocalPool-" + tag + "-" + entrySize);
        }

        renderer = new PagerImageLoader(bufferSize, new LocalThumbnailSource(displaySize, entrySize,  bitmapPool, lruBitmapPool)) {
            @Override
            public final void onPoolStopped() {
                // clear both pools before the loader itself is released
                bitmapPool.clear(true);
                if (lruBitmapPool != null) {
                    lruBitmapPool.clear(true);
                }
                super.onPoolStopped();
            }
        };
        renderer.unregister("PagerImageLoader-" + tag + "-" + entrySize);
        bitmapPool.setListener((Releasable)this.renderer);
    }
}
