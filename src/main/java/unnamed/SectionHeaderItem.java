package unnamed;

/**
 * Section header containing information of a section header in Purchases list
 */
public final class SectionHeaderItem implements ListItem {
    public String title;

    /**
     * Not a PackItem, so during reordering it marks the boundary of a pack section.
     */
    public SectionHeaderItem(String title) {
        this.title = title;
    }
}
