package unnamed;

/**
 * Supplies a single BitmapCache through get.
 */
public interface Provider {

    BitmapCache get();
}
