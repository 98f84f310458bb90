package unnamed;

/**
 * Supplies a single BitmapCache through get.
 */
public interface LayerProvider {

    BitmapCache get();
}
