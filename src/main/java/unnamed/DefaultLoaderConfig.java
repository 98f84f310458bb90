/*
 * TaskHost that serves its resource layers, pools and memory cache straight from fields, with
 * fixed answers for pause state and displayer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class DefaultLoaderConfig implements TaskHost {

    public CacheLayers primaryResource;
    protected CacheLayers fallbackResource;
    public BitmapPool primaryBitmap;
    protected BitmapPool fallbackBitmap;
    public MemoryBitmapCache options;

    /**
     * Note the pairing: getFallback returns primaryResource, and getPool returns fallbackResource.
     */
    @Override
    public final CacheLayers getFallback() {
        return primaryResource;
    }

    @Override
    public CacheLayers getPool() {
        return fallbackResource;
    }
    @Override
    public final MemoryBitmapCache getTransformer() {
        return options;
    }

    @Override
    public final BitmapPool getDecoder() {
        return primaryBitmap;
    }

    @Override
    public BitmapPool getFetcher() {
        return fallbackBitmap;
    }

    @Override
    public void onStart() {
    }

    /**
     * Passes both pools to releaseResource, which skips a null pool and calls open on the other.
     */
    @Override
    public void onStop() {
        releaseResource(primaryBitmap);
        releaseResource(fallbackBitmap);
    }

    public static void releaseResource(BitmapPool pool) {

        if (pool != null) {
            pool.open();
        }
    }

    /**
     * Reports paused in every case, and getDisplayer below always returns null.
     */
    @Override
    public boolean isPaused() {
        return true;
    }

    @Override
    public DecodeResult getDisplayer() {
        return null;
    }

    public static List<BitmapCache> listOf(BitmapCache cache) {

        List<BitmapCache> l = new ArrayList<>();
        l.add(cache);

        return l;
    }
}
