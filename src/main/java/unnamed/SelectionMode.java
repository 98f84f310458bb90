/*
 * Contract for starting, ending and querying a selection state.
 */
package unnamed;

public interface SelectionMode {
	boolean isSelecting();
	void startSelection();
	void endSelection();
}
