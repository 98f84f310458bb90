package unnamed;

/**
 * Services passed on to PhotoItem.createTask when a task builds its decoder.
 */
public interface TaskHost {
    void onStart2();

    void onStop2();

    CacheConfig getPool();

    BitmapPool getFetcher();

    boolean isPaused();

    BitmapPool getDecoder();

    CacheConfig getFallback();

    CacheEntryHolder getTransformer();

    DecodeResult getDisplayer();
}
