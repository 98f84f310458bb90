package unnamed;

/**
 * A row of the pack lists: a SectionHeaderItem or a PackItem.
 */
public interface ListItem {
}
