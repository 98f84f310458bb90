package unnamed;

/**
 * Shared constants.
 */
public final class Constants {

    /**
     * Length of NABAnimImageView's fade-in in milliseconds, the default animation duration of Config.
     */
    public static int maxSize = 300;
}
