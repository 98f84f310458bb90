package unnamed;

/**
 * Handle around a BitmapPool3 value, with recycle and reset.
 */
public interface ResourceHandle {

    void recycle();

    BitmapPool3 getValue();

    void reset();
}
