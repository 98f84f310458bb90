/*
 * Reads and sets an expanded flag; AssetPagerAdapter holds one weakly.
 */
package unnamed;

public interface ExpandableListener {

    boolean isExpanded();
    void setExpanded(boolean expanded);
}
