/*
 * Mutable static flag, false until some code sets it.
 */
package unnamed;

public final class TraceConfig {
	public static boolean enabled = false;
}
