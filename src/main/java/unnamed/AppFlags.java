package unnamed;

public final class AppFlags {
    /**
     * Copied once at class load; later changes to GlobalFlags are not seen.
     */
    public static boolean enabled = GlobalFlags.enabled;
}
