package unnamed;

public final class DebugFlags {

    /**
     * Other classes copy this into static finals at load, so later changes do not reach them.
     */
    public static boolean enabled = false;

}
