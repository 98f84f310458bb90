/*
 * Logging switch for the photo queues, taken from the build's debug flag.
 */
package unnamed;

public final class PhotoQueueDebug {
    public static boolean enabled = BuildFlags.debug;
}
