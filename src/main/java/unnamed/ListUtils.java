package unnamed;

import java.util.Collection;
import java.util.List;

/**
 * A utility class for operations on lists.
 */
public final class ListUtils {

    /**
     * Checks whether the specified collection is <code>null</code> or contains no elements.
     *
     * @param collection the collection to check
     * @return <code>true</code> if the collection is <code>null</code> or contains no elements,
     * and <code>false</code> otherwise
     */
    public static boolean isEmpty(Collection collection) {
        // Null counts as empty, so callers need no separate null check before using a collection.
        return (collection == null || collection.size() == 0);
    }

    /**
     * Moves the element at the specified position in the list to the end of the list.
     * All elements from <code>position</code> to <code>size() - 1</code> are moved one element in
     * direction of index 0 and the element at position <code>position</code> is moved to index
     * position <code>size() - 1</code>
     *
     * @param list     the list in which the element will be moved to the end of the list
     * @param position the position of the element in the list, where it will be moved
     * @return <code>true</code> if the specified element has been moved successfully to the end of
     * the list, and <code>false</code> if the element has not been moved
     */
    public static boolean moveToEnd(List list, int position) {
        boolean success = false;

        // A null or empty list is never changed and always returns false.
        if(!isEmpty(list)) {
            final int size = list.size();
            // Positions outside 0..size-1 leave the list untouched and return false.
            if(position >= 0 && position < size) {
                // move to right
                final Object e = list.remove(position);
                list.add(e);
                success = true;
            }
        }

        return success;
    }
}
