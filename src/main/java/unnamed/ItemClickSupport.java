/*
 * Adds item click and long-click callbacks to a RecyclerView. It attaches shared handlers to each
 * child view as that view is attached to the window, and stores itself on the RecyclerView under
 * the item_click_support tag. Handlers are set only at attach time, so a listener assigned later
 * reaches only children attached after that.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalsavel.fuzel.app.R;

public final class ItemClickSupport {
    public OnItemClickListener itemClickListener;
    OnItemLongClickListener itemLongClickListener;
    final RecyclerView recyclerView;
    View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // Reports the holder's current adapter position, which RecyclerView gives as
                // NO_POSITION (-1) while the position is pending.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        }
    };
    View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                holder.getAdapterPosition();
                // The listener's result decides whether the long press is consumed.
                return itemLongClickListener.onItemLongClick();
            }
            return false;
        }
    };
    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public final void onChildViewAttachedToWindow(View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(clickHandler);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickHandler);
            }
        }

        @Override
        public final void onChildViewDetachedFromWindow(View view) {
        }
    };

    public ItemClickSupport(RecyclerView rv) {
        recyclerView = rv;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick();
    }
}
