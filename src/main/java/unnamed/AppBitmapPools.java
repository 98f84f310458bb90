/*
 * Lazily builds and hands out named bitmap pools for thumbnails, patterns, fills, scratch
 * rendering, decorations, export and collages, all from one process-wide instance. Each getter is
 * synchronized on the instance. On its first call it creates the pool, sized by the low-memory
 * check at that moment, and tags it. After that it returns the same pool, so later changes in
 * memory state never resize it.
 */
package unnamed;

public final class AppBitmapPools implements BitmapPoolProvider {
    private static AppBitmapPools instance;
    private BitmapPool decorsPool;
    private BitmapPool exportPool;
    private BitmapPool myCollageNormalPool;
    private BitmapPool myCollageSmallPool;
    private BitmapPool patternPool;
    private BitmapPool preRenderPool;
    private BitmapPool tempFillPool;
    private BitmapPool thumbnailPool;

    /**
     * Packet-based pool sized 5 on low-memory devices and 21 otherwise.
     */
    public final synchronized BitmapPool getThumbnailPool() {
        if (this.thumbnailPool == null) {
            this.thumbnailPool = new PacketBitmapPool(MemoryUtils.isLowMemory() ? 5 : 21);
            this.thumbnailPool.setTag("BitmapPool_Thumbnail");
        }
        return this.thumbnailPool;
    }

    @Override
    @Deprecated
    public final synchronized BitmapPool getBitmapPool() {
        if (this.patternPool == null) {
            this.patternPool = new BitmapPool(MemoryUtils.isLowMemory() ? 10 : 30);
            this.patternPool.setTag("BitmapPool_Pattern");
        }
        return this.patternPool;
    }

    public final synchronized BitmapPool getTempFillPool() {
        if (this.tempFillPool == null) {
            // Fixed at two entries whatever the memory state.
            this.tempFillPool = new LruBitmapPool(2);
            this.tempFillPool.setTag("BitmapPool_Temp_Fill");
        }
        return this.tempFillPool;
    }

    @Override
    public final synchronized BitmapPool getScratchPool() {
        if (this.preRenderPool == null) {
            this.preRenderPool = new LruBitmapPool(MemoryUtils.isLowMemory() ? 5 : 6);
            this.preRenderPool.setTag("BitmapPool_Pre-Render");
            // Only the scratch pool has auto-recycling disabled.
            this.preRenderPool.disableAutoRecycle();
        }
        return this.preRenderPool;
    }

    @Override
    public final synchronized BitmapPool getDecorsPool() {
        if (this.decorsPool == null) {
            this.decorsPool = new LruBitmapPool(MemoryUtils.isLowMemory() ? 5 : 10);
            this.decorsPool.setTag("BitmapPool_Decors");
        }
        return this.decorsPool;
    }

    @Override
    public final synchronized BitmapPool getOutputPool() {
        if (this.exportPool == null) {
            MemoryUtils.isLowMemory();
            // The simple-pool flag chooses a one-entry BitmapPool over a two-entry PacketBitmapPool.
            // The flag is read only on the first call.
            this.exportPool = PlatformFeatures.useSimplePool ? new BitmapPool(1) : new PacketBitmapPool(2);
            this.exportPool.setTag("BitmapPool_Export");
        }
        return this.exportPool;
    }

    /**
     * THUMBNAIL selects the small pool (5 or 10 entries). Every other mode, null included, selects
     * the normal pool (2 or 5). Each pool is created once, on its first request.
     */
    public final synchronized BitmapPool getCollagePool(ThumbnailMode thumbnailMode) {
        BitmapPool bitmapPool;
        if (thumbnailMode == ThumbnailMode.THUMBNAIL) {
            if (this.myCollageSmallPool == null) {
                int i;
                if (MemoryUtils.isLowMemory()) {
                    i = 5;
                } else {
                    i = 10;
                }
                this.myCollageSmallPool = new LruBitmapPool(i);
                this.myCollageSmallPool.setTag("BitmapPool_MyCollageSmall");
            }
            bitmapPool = this.myCollageSmallPool;
        } else {
            if (this.myCollageNormalPool == null) {
                int i2;
                if (MemoryUtils.isLowMemory()) {
                    i2 = 2;
                } else {
                    i2 = 5;
                }
                this.myCollageNormalPool = new LruBitmapPool(i2);
                this.myCollageNormalPool.setTag("BitmapPool_MyCollageNormal");
            }
            bitmapPool = this.myCollageNormalPool;
        }
        return bitmapPool;
    }

    /**
     * Creates the single instance on the first call. The method and the inner block both lock the
     * class object, so concurrent first calls still build only one.
     */
    public static synchronized AppBitmapPools getInstance() {
        AppBitmapPools bitmapPoolProvider1;
        synchronized (AppBitmapPools.class) {
            if (instance == null) {
                instance = new AppBitmapPools();
            }
            bitmapPoolProvider1 = instance;
        }
        return bitmapPoolProvider1;
    }
}
