package unnamed;

/**
 * Centralize debug control here
 * 
 */

public final class DebugFlags {

    /**
     * Other classes copy this into static finals at load, so later changes do not reach them.
     */
    public static boolean enabled = false;

    /**
     * Copied from BuildFlags.debug at class load; later writes override it.
     */
    public static boolean debug = BuildFlags.debug;

}
