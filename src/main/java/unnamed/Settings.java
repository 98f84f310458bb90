/*
 * Single global boolean switch, false by default.
 */
package unnamed;

public final class Settings {

    public static boolean enabled = false;
}
