/*
 * Mutable int holder that lets one value be shared and updated by reference.
 */
package unnamed;

@Deprecated
public final class IntBox {
    public int value;
}
