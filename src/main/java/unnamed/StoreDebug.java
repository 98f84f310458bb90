/*
 * Exposes a mutable debug switch, initialised from BuildFlags.debug when the class loads.
 */
package unnamed;

public final class StoreDebug
{
	public static boolean debugEnabled = BuildFlags.debug;
}
