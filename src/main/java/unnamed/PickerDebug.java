/*
 * A global debug switch, initialised from BuildFlags.debug when the class loads.
 */
package unnamed;

public final class PickerDebug {
    public static boolean enabled = BuildFlags.debug;
}
