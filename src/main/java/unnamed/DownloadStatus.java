package unnamed;

/**
 * Download state of an item.
 */
public enum DownloadStatus {
    /**
     * Declared from idle to finished; ordinal() follows this order.
     */
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED
}
