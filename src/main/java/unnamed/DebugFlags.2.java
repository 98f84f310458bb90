package unnamed;

/**
 * Centralize debug control here
 * 
 */

public final class DebugFlags {
    /**
     * Each class copies this into a static final DEBUG when it loads, so later changes do not
     * reach those classes.
     */
    public static boolean enabled = false;
}
