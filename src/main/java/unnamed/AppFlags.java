package unnamed;

public final class AppFlags {
    /**
     * Copied once at class load; later changes to DebugFlags are not seen.
     */
    public static boolean enabled = DebugFlags.enabled;
}
