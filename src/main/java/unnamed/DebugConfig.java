/*
 * Global debug-logging switch; classes copy it into static final fields when they load, so later
 * changes don't reach them.
 */
package unnamed;

public final class DebugConfig {
	public static boolean debugEnabled = false;
}
