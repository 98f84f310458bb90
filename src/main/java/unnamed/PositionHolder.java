/*
 * Mutable box for one int position, readable and writable through a public field.
 */
package unnamed;

public final class PositionHolder {
    public int position;

    public PositionHolder(int position) {
        this.position = position;
    }
}
