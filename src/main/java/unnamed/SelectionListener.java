/*
 * Callback that receives a selected or unselected state as a boolean.
 */
package unnamed;

public interface SelectionListener {
    void setSelection(boolean value);
}
