/*
 * Lets an adapter get item view types and view holders from per-item logic.
 */
package unnamed;

import android.view.ViewGroup;

public interface AdapterDelegate<T> {
    ExpandableViewHolder<T> createViewHolder(ViewGroup parent, int viewType);

    int getViewType(T item);
}
