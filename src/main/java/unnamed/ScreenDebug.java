/*
 * Holds one global debug switch, off by default, that any code can read or set.
 */
package unnamed;

public final class ScreenDebug {
    public static boolean enabled = false;
}
