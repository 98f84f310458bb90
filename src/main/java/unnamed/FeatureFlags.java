/*
 * enabled starts as BuildFlags.debug and can be reassigned later.
 */
package unnamed;

public final class FeatureFlags {

    public static boolean enabled = BuildFlags.debug;
}
