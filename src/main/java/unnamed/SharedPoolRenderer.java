package unnamed;

public final class SharedPoolRenderer extends BaseRenderer
{
    private static SharedPoolRenderer instance;

    /**
     * Created once, from the decors pool of the resource loader.
     */
    public static synchronized SharedPoolRenderer getInstance()
    {
        if(instance == null)
        {
            BitmapPoolProvider provider = AppGlobals.resourceLoader;

            instance = new SharedPoolRenderer(provider.getDecorsPool());
        }

        return instance;
    }

    /**
     * sharedPhotoPool, stickerPool, labelBackgroundPool, labelThumbnailPool and patternPool all end up as the same instance.
     */
    public SharedPoolRenderer(final BitmapPool pool)
    {
		overlay = null;
        this.sharedPhotoPool = pool;
        this.stickerPool = sharedPhotoPool;
        this.labelBackgroundPool = sharedPhotoPool;
        this.labelThumbnailPool = sharedPhotoPool;
        this.patternPool = stickerPool;
    }

    @Override
    public final boolean isPaused()
    {
        // Returns false only when sharedPhotoPool is a PacketBitmapPool that is empty and cannot grow.
        return sharedPhotoPool == null ||
                !(sharedPhotoPool instanceof PacketBitmapPool) ||
                sharedPhotoPool.entryCount() > 0 ||
                ((PacketBitmapPool) sharedPhotoPool).canGrow();
    }
}
