package unnamed;

/**
 * Top level configuration about caches.
 */
public final class ImageCacheConfig {

  /**
   * Each cache class copies this into its own static final field when that class initializes.
   * Changes made after that point do not reach them.
   */
  public static boolean LOGGING_ENABLED = BuildFlags.debug;

}
