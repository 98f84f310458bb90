/*
 * Adds drag-to-reorder and swipe-to-dismiss to the header-aware adapter. Holders that are
 * expandable and have an expand view get a touch listener that passes them to the drag starter.
 * The move and dismiss callbacks edit the item list.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class ReorderableAdapter<T> extends HeaderItemAdapter<T> implements ItemMoveCallback {
    DragStartListener dragStarter;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ReorderableAdapter(AdapterDelegate<T> delegate, List<T> items, DragStartListener dragStarter) {
        super(delegate, items);
        this.dragStarter = dragStarter;
    }

    @Override
    public final ExpandableViewHolder<T> createHolder(ViewGroup parent, int viewType) {
        ExpandableViewHolder holder = super.createHolder(parent, viewType);
        if (holder.isExpandable() && holder.getExpandView() != null) {
            holder.getExpandView().setOnTouchListener(new DragTouchListener(this, holder));
        }
        return holder;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adapter positions become list indices, and the two entries are swapped, which matches a
        // one-step drag between neighbours.
        Collections.swap(items, getDataPosition(fromPosition), getDataPosition(toPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public final void onItemDismiss(int position) {
        items.remove(getDataPosition(position));
        // The notification uses the adapter position, so the header offset stays correct.
        notifyItemRemoved(position);
    }
}
