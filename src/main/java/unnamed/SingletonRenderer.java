package unnamed;

public final class SingletonRenderer extends BaseRenderer
{
    private static SingletonRenderer instance;

    public static synchronized SingletonRenderer getInstance()
    {
        if(instance == null)
        {
            instance = new SingletonRenderer();
        }

        return instance;
    }

    /**
     * Private, so instances are created only through getInstance. provider.get() is called once
     * for each of the two filled slots.
     */
    private SingletonRenderer()
    {
        final LayerProvider provider = AppGlobals.imageSource.getMiscCacheManager();

        moldThumbnailCaches = new CacheLayers(
                null,
                listOf(provider.get()),
                null,
                listOf(provider.get())
        );

        // Collage thumbnails (the filter picker's) are drawn into the shared thumbnail pool.
        moldThumbnailPool = gridThumbnailPool = frameLayerThumbnailPool = decorLayerThumbnailPool =
                AppBitmapPools.getInstance().getThumbnailPool();
    }

    /**
     * The loader has stopped: the thumbnail pool is closed, so the next start, which opens it
     * again, has its whole size.
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        moldThumbnailPool.close(true);
    }
}
