package unnamed;

/**
 * A pack row of the pack lists; its subclasses give the row's view type.
 */
public abstract class PackItem implements ListItem {
    /** Id of the package */
    public int packageId;

    /** Type of the package: "sticker", "frame", "label" or "pattern" */
    public String key;

    /** Banner image shown in the row; may be empty */
    public String imageUrl;

    /** Name of the package */
    public String name;

    /** <code>true</code> for the last row of its section, which shows no divider */
    public boolean isLast;

    public PackItem(int packId, String key, String imageUrl, String name) {
        this.packageId = packId;
        this.key = key;
        this.imageUrl = imageUrl;
        this.name = name;
    }

    /**
     * One of the PackViewType view types.
     */
    public abstract int getViewType();
}
