/*
 * Caches VersionInfo.isDebugBuild once, at class load, as a constant flag.
 */
package unnamed;

public final class BuildFlags {
    public static final boolean debug = VersionInfo.isDebugBuild();
}
