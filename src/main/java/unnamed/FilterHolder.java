/*
 * Static slot holding one shared ImageFilter, null until assigned.
 */
package unnamed;

public final class FilterHolder {

    public static ImageFilter filter;
}
