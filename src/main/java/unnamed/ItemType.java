/*
 * Three item kinds: frame, decor and label, as stored in ItemState.
 */
package unnamed;

public enum ItemType {
    TYPE_FRAME,
    TYPE_DECOR,
    TYPE_LABEL
}
