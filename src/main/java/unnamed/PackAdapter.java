/*
 * Supplies view types and view holders for the purchases list. Section headers map to type 2. Pack
 * items report their own type, 3 for downloaded and 4 for undownloaded. createViewHolder inflates
 * the layout for that type and gives every holder the same listener.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.common.holder.DownloadedPackViewHolder;
import com.zalsavel.fuzel.screens.account.common.holder.SectionHeaderViewHolder;
import com.zalsavel.fuzel.screens.account.common.holder.UndownloadedPackViewHolder;

/**
 * Adapter which displays all purchased packs
 */
public final class PackAdapter implements AdapterDelegate {
    /**
     * Listener interface
     */
    public interface PackAdapterListener {
        void onPrimaryAction(ListItem packItem);
        void onSecondaryAction(ListItem packItem);
    }

    PackAdapterListener listener;

    public PackAdapter(PackAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public final int getViewType(Object item) {
        // Items must be ListItem instances, or the cast throws; items that are neither headers nor
        // packs get type 0.
        ListItem listItem = (ListItem) item;
        if (listItem instanceof SectionHeaderItem) {
            return PackViewType.SECTION_HEADER.viewType;
        } else if (listItem instanceof PackItem) {
            return ((PackItem) listItem).getViewType();
        }
        return 0;
    }

    @Override
    public final ExpandableViewHolder<ListItem> createViewHolder(ViewGroup parent, int viewType) {
        PackViewHolder viewHolder = null;
        if (viewType == PackViewType.SECTION_HEADER.viewType) {
            // Inflated without a parent, so no layout params come from the layout root;
            // full-width, wrap-content params are set explicitly.
            View headerItem = View.inflate(parent.getContext(), R.layout.purchases_section_header_item, null);
            headerItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new SectionHeaderViewHolder(headerItem);
        } else if (viewType == PackViewType.DOWNLOADED_PACK.viewType) {
            View downloadItem = View.inflate(parent.getContext(), R.layout.purchases_downloaded_pack_item, null);
            downloadItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new DownloadedPackViewHolder(downloadItem);
        } else if (viewType == PackViewType.UNDOWNLOADED_PACK.viewType) {
            View undownloadItem = View.inflate(parent.getContext(), R.layout.purchases_undownloaded_pack_item, null);
            undownloadItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new UndownloadedPackViewHolder(undownloadItem);
        }
        // viewType must be one of the three handled values; with any other value the holder stays
        // null and this call fails.
        viewHolder.setListener(listener);
        return viewHolder;
    }
}
