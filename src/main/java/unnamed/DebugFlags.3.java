package unnamed;

public final class DebugFlags {

    /**
     * Copied from BuildFlags.debug at class load; later writes override it.
     */
    public static boolean debug = BuildFlags.debug;

}
