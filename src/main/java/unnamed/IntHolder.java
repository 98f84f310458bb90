/*
 * Mutable box around one int, so callers can share and update a value.
 */
package unnamed;

public final class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
