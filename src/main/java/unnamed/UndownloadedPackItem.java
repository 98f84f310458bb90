package unnamed;

/**
 * UndownloadPackItem containing information of Pack, which wasn't download yet.
 */
public final class UndownloadedPackItem extends PackItem {

    /** Size of package */
    public int size;

    /** <code>true</code> if the package is free to download */
    public boolean isFree;

    /** Downloading state of pack */
    public DownloadState state;

    /** Progress of pack downloading */
    public int progress;

    public UndownloadedPackItem(int packId, String key, String imgUrl, String packName,
                                boolean isFree, int size, DownloadState state) {
        super(packId, key, imgUrl, packName);
        this.isFree = isFree;
        this.size = size;
        this.state = state;
        // A new item always starts at zero progress, whatever its state.
        this.progress = 0;
    }

    @Override
    public final int getViewType() {
        return PackViewType.UNDOWNLOADED_PACK.viewType;
    }

    /**
     * Enum for represent for current state of pack
     */
    public enum DownloadState {
        /**
         * PackIndex.getNotDownloadedPacks keeps every state except DOWNLOADED. The state must be
         * non-null there.
         */
        NOT_DOWNLOADED,
        DOWNLOADED,
        DOWNLOADING,
        FAILED
    }
}
