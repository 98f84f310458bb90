/*
 * A purchases-list item for a pack already on the device, carrying its place in the user's local
 * ordering.
 */
package unnamed;

/**
 * DownloadedPackItem contains information of Pack, which being downloaded
 */
public final class DownloadedPackItem extends PackItem {
    /**
     * Zero-based position within its section; rewritten after drags.
     */
    public int localOrder;

    public DownloadedPackItem(int packId, String key, String imgUrl, String packName,
                              int localOrder) {
        super(packId, key, imgUrl, packName);
        this.localOrder = localOrder;
    }

    @Override
    public final int getViewType() {
        return PackViewType.DOWNLOADED_PACK.viewType;
    }
}
