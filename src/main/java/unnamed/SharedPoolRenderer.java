package unnamed;

public final class SharedPoolRenderer extends BaseRenderer
{
    private static SharedPoolRenderer instance;

    /**
     * Created once, from the thumbnail pool of the resource loader.
     */
    public static synchronized SharedPoolRenderer getInstance()
    {
        if(instance == null)
        {
            BitmapPoolProvider provider = AppGlobals.resourceLoader;

            instance = new SharedPoolRenderer(provider.getThumbnailPool());
        }

        return instance;
    }

    /**
     * pool2, pool3, pool4, pool10 and pool5 all end up as the same instance.
     */
    public SharedPoolRenderer(final BitmapPool pool)
    {
		overlay = null;
        this.pool2 = pool;
        this.pool3 = pool2;
        this.pool4 = pool2;
        this.pool10 = pool2;
        this.pool5 = pool3;
    }

    @Override
    public final boolean isPaused()
    {
        // Returns false only when pool2 is a PacketBitmapPool that is empty and cannot grow.
        return pool2 == null ||
                !(pool2 instanceof PacketBitmapPool) ||
                pool2.entryCount() > 0 ||
                ((PacketBitmapPool) pool2).canGrow();
    }
}
