/*
 * RecyclerView adapter that shows an optional header view at position 0 ahead of a list of items,
 * shifting each item down by one while the header is set. An AdapterDelegate supplies item view
 * types and holders. The header uses the reserved type -100, so delegate types must avoid that
 * value.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class HeaderItemAdapter<T> extends RecyclerView.Adapter {
    public View headerView;
    public List<T> items;
    private HeaderViewHolder headerHolder;
    private AdapterDelegate<T> itemFactory;

    public HeaderItemAdapter(AdapterDelegate<T> itemFactory, List<T> items) {
        this.items = items;
        this.itemFactory = itemFactory;
    }

    @Override
    public int getItemViewType(int position) {
        // -100 is the view type reserved for the header
        if (headerView != null && position == 0) {
            return -100;
        }
        return itemFactory.getViewType(getItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ExpandableViewHolder<T> createHolder(ViewGroup parent, int viewType) {
        ExpandableViewHolder holder;
        if (viewType == -100) {
            // The latest header holder is kept because onBindViewHolder binds it, not the holder
            // passed in.
            headerHolder = new HeaderViewHolder(headerView);
            holder = headerHolder;
        } else {
            holder = itemFactory.createViewHolder(parent, viewType);
        }
        return holder;
    }

    @Override
    @SuppressWarnings(value = "unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ExpandableViewHolder holder = (ExpandableViewHolder) viewHolder;
        if (headerView != null && position == 0) {
            headerHolder.bindData(null);
        } else {
            holder.bindData(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty: 3 items plus a header give 4 rows, and a null list with a
        // header gives 1.
        return (items != null ? items.size() : 0) + (headerView != null ? 1 : 0);
    }

    /**
     * Returns null for the header row; with a header, position 3 reads items.get(2).
     */
    public final T getItem(int position) {
        if (headerView != null) {
            return position == 0 ? (T) null : items.get(position - 1);
        } else {
            return items.get(position);
        }
    }

    /**
     * Converts an adapter position to a list index; the header row maps to -1 when a header is
     * set.
     */
    public final int getDataPosition(int position) {
        if (headerView != null) {
            return position - 1;
        } else {
            return position;
        }
    }

    /**
     * Both setters trigger a full refresh, since every position may shift.
     */
    public final void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public final void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    final class HeaderViewHolder extends ExpandableViewHolder<T> {
        public HeaderViewHolder(View view) {
            super(view);
        }

        @Override
        public final void bindData(T data) {
            // No-op
        }
    }
}
