package unnamed;

/**
 * Supplies a single BitmapPool3 through get.
 */
public interface Provider {

    BitmapPool3 get();
}
