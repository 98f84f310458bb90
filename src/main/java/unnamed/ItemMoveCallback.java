/*
 * Receives an item moved between two adapter positions or dismissed at one.
 */
package unnamed;

public interface ItemMoveCallback {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
