/*
 * Numeric view-type ids; PackAdapter compares these values to pick a layout.
 */
package unnamed;

public enum PackViewType {
    HEADER(1),
    SECTION_HEADER(2),
    DOWNLOADED_PACK(3),
    UNDOWNLOADED_PACK(4),;

    public int viewType;

    PackViewType(int viewType) {
        this.viewType = viewType;
    }
}
