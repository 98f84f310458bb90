/*
 * Lifecycle callbacks, a pause flag and accessors for the caching, decoding and display objects
 * that tasks use.
 */
package unnamed;

public interface TaskHost {
    void onStart();

    void onStop();

    CacheLayers getPool();

    BitmapPool getFetcher();

    boolean isPaused();

    BitmapPool getDecoder();

    CacheLayers getFallback();

    MemoryBitmapCache getTransformer();

    DecodeResult getDisplayer();
}
