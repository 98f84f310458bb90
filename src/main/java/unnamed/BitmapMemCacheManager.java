package unnamed;

/**
 * Handle around a BitmapCache value, with recycle and reset.
 */
public interface BitmapMemCacheManager {

    void recycle();

    BitmapCache getValue();

    void reset();
}
