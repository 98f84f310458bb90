/*
 * Base holder for purchase-list rows. The adapter binds through bindData, which forwards to bind,
 * and stores the row's item there. The listener is supplied by PackAdapter.createViewHolder after
 * construction.
 */
package unnamed;

import android.view.View;

/**
 * View holder for each item in purchase list
 */
public abstract class PackViewHolder extends ExpandableViewHolder<ListItem> {
    public PackAdapter.PackAdapterListener listener;
    public ListItem item;

    public PackViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    PackAdapter.PackAdapterListener currentListener = listener;
                    ListItem currentItem = item;
                }
            }
        });
    }

    /**
     * The adapter binds through bindData; subclasses extend bind.
     */
    @Override
    public final void bindData(ListItem item) {
        bind(item);
    }

    public void bind(ListItem item) {
        // Subclasses overriding bind must call super, or item stays stale.
        this.item = item;
    }

    public final void setListener(PackAdapter.PackAdapterListener listener) {
        this.listener = listener;
    }
}
