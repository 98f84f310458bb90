/*
 * Mutable per-item record. The constructor sets only type, leaving index 0, every flag false and
 * text null.
 */
package unnamed;

public final class ItemState {
    public int index;
    public ItemType type;
    public boolean dirty;
    public boolean selected;
    public boolean locked;
    public boolean visible;
    public String text;

    public ItemState(ItemType type) {
        this.type = type;
    }
}
