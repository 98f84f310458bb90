package unnamed;

/**
 * Maps the getter interface onto fields in a non-sequential order, e.g. getPreset1 returns pool6
 * and getCurve5 returns baseTexture.
 */
public abstract class BaseRenderer extends DefaultLoaderConfig implements EffectProvider
{
    protected CacheLayers baseTexture;
    protected CacheLayers borderTexture;
    protected CacheLayers shadowTexture;
    protected CacheLayers highlightTexture;
    protected CacheLayers glowTexture;
    protected CacheLayers primaryTexture;
    protected CacheLayers secondaryTexture;
    
    public CacheLayers overlayTexture;
    public CacheLayers maskTexture;
    protected CacheLayers overlay;
    
    protected BitmapPool pool;
    protected BitmapPool pool2;
    protected BitmapPool pool3;
    protected BitmapPool pool4;
    protected BitmapPool pool5;
    protected BitmapPool pool6;
    public BitmapPool pool7;
    protected BitmapPool pool8;
    public BitmapPool pool9;
    protected BitmapPool pool10;

    /**
     * Runs before any subclass constructor, so subclass assignments replace these textures.
     */
    public BaseRenderer()
    {
        final ItemProvider cacheStore = (ItemProvider) AppGlobals.imageSource.getCacheStore();

        // The cache item fills the second and fourth slots. The same layout is used for each
        // texture below.
        baseTexture = new CacheLayers(
                null,
                listOf(cacheStore.getPrimary()),
                null,
                listOf(cacheStore.getPrimary())
        );

        borderTexture = new CacheLayers(
                null,
                listOf(cacheStore.getTertiary()),
                null,
                listOf(cacheStore.getTertiary())
        );

        shadowTexture = new CacheLayers(
                null,
                listOf(cacheStore.getQuaternary()),
                null,
                listOf(cacheStore.getQuaternary())
        );

        highlightTexture = new CacheLayers(
                null,
                listOf(cacheStore.getFallback()),
                null,
                listOf(cacheStore.getFallback())
        );

        glowTexture = new CacheLayers(
                null,
                listOf(cacheStore.getSecondary()),
                null,
                listOf(cacheStore.getSecondary())
        );

        overlay = null;
    }

    /**
     * getPreset1 to getPreset4 return pool6, pool8, pool9 and pool7. Subclasses set those four to
     * one pool, so the mismatch does not show.
     */
    @Override
    public final BitmapPool getPreset1()
    {
        return pool6;
    }

    @Override
    public final BitmapPool getPreset2()
    {
        return pool8;
    }

    @Override
    public final BitmapPool getPreset3()
    {
        return pool9;
    }

    @Override
    public final BitmapPool getPreset4()
    {
        return pool7;
    }

    @Override
    public final BitmapPool getPreset5()
    {
        return pool10;
    }

    /**
     * getPreset6 to getPreset10 return pool and pool2 to pool5.
     */
    @Override
    public final BitmapPool getPreset6()
    {
        return pool;
    }

    @Override
    public final BitmapPool getPreset7()
    {
        return pool2;
    }

    @Override
    public final BitmapPool getPreset8()
    {
        return pool3;
    }

    @Override
    public final BitmapPool getPreset9()
    {
        return pool4;
    }

    @Override
    public final BitmapPool getPreset10()
    {
        return pool5;
    }

    /**
     * The curve getters return textures, not curves: 1 to 7 map to secondary, glow, mask, overlay,
     * base, primary and border.
     */
    @Override
    public final CacheLayers getCurve1()
    {
        return secondaryTexture;
    }

    @Override
    public final CacheLayers getCurve2()
    {
        return glowTexture;
    }

    @Override
    public final CacheLayers getCurve3()
    {
        return maskTexture;
    }

    @Override
    public final CacheLayers getCurve4()
    {
        return overlayTexture;
    }

    @Override
    public final CacheLayers getCurve5()
    {
        return baseTexture;
    }

    @Override
    public final CacheLayers getCurve6()
    {
        return primaryTexture;
    }

    @Override
    public final CacheLayers getCurve7()
    {
        return borderTexture;
    }

    @Override
    public final CacheLayers getPreviewCurve()
    {
        return shadowTexture;
    }

    @Override
    public final CacheLayers getOutputCurve()
    {
        return highlightTexture;
    }

    /**
     * Returns a new RendererSet on every call.
     */
    @Override
    public final DecodeResult getDisplayer()
    {
        return new RendererSet();
    }
    
    /**
     * Releases all ten pool fields after the superclass stops. Fields that share one pool pass it
     * more than once, and null fields are passed as well.
     */
    @Override
    public void onStop()
    {
        super.onStop();
		releaseResource(pool);
		releaseResource(pool2);
        releaseResource(pool3);
        releaseResource(pool4);
        releaseResource(pool5);
        releaseResource(pool6);
        releaseResource(pool7);
        releaseResource(pool8);
        releaseResource(pool9);
        releaseResource(pool10);
    }
}
