package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

/**
 * Pairs a photo with a selection flag that always starts unselected.
 */
public final class SelectablePhoto {
    public PhotoItem photo;
    public boolean selected;

    public SelectablePhoto(final PhotoItem photo) {
        this.photo = photo;
        this.selected = false;
    }
}
