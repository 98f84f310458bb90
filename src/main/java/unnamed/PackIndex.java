/*
 * Builds lookups over the undownloaded pack items in a list while passing that list to the header
 * adapter. The constructor indexes each such item by packageId, records its list position, and
 * keeps all of them in list order. getNotDownloadedPacks filters that ordered list by download
 * state.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/**
 * PackIndex provides index of undownloaded packs of user's purchases
 */
public final class PackIndex extends HeaderItemAdapter<ListItem> {
    private SparseArray<UndownloadedPackItem> packsById = new SparseArray<>();
    private SparseIntArray positionsById = new SparseIntArray();
    private List<UndownloadedPackItem> downloadedPacks = new ArrayList<>();

    public PackIndex(AdapterDelegate<ListItem> delegate, List<ListItem> items) {
        super(delegate, items);
        for (int i = 0; i< items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof UndownloadedPackItem) {
                UndownloadedPackItem packItem = (UndownloadedPackItem) item;
                // With duplicate package ids, the later item wins in both sparse arrays, while the
                // list keeps both.
                packsById.put(packItem.packageId, packItem);
                positionsById.put(packItem.packageId, i);
                downloadedPacks.add(packItem);
            }
        }
    }

    public final UndownloadedPackItem getPackById(int packId) {
        // Returns null for ids not found in the list.
        return packsById.get(packId);
    }

    public final List<UndownloadedPackItem> getNotDownloadedPacks() {
        // Builds a new list on every call, keeping list order and dropping items whose state is
        // DOWNLOADED; each state must be non-null.
        List<UndownloadedPackItem> notDownloadedPacks = null;
        if (downloadedPacks != null) {
            notDownloadedPacks = new ArrayList<>();
            for (UndownloadedPackItem item : downloadedPacks) {
                if (!item.state.equals(UndownloadedPackItem.DownloadState.DOWNLOADED)) {
                    notDownloadedPacks.add(item);
                }
            }
        }
        return notDownloadedPacks;
    }
}
