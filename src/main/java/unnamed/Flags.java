/*
 * Holds one switch, copied from BuildFlags.debug once when the class loads.
 */
package unnamed;

public final class Flags {
    public static boolean enabled;

    static {
        enabled = BuildFlags.debug;
    }
}
