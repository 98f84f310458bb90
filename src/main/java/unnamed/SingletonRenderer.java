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
        final Provider provider = AppGlobals.imageSource.getMiscCacheManager();

        secondaryTexture = new CacheLayers(
                null,
                listOf(provider.get()),
                null,
                listOf(provider.get())
        );
    }
}
