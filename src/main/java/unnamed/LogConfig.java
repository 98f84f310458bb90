/*
 * Logging flag. Classes that copy it into a static final constant see only its value at their
 * initialization.
 */
package unnamed;

/**
 * Configuration parameter.
 */
public final class LogConfig {

    public static boolean enabled = false;
}
