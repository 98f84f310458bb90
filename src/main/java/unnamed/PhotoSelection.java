/*
 * Serializable pairing of an index with a photo; copy and clone both build a new selection whose
 * photo is duplicated through PhotoItem.copy.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.io.Serializable;

public final class PhotoSelection implements Serializable {
    public int index;
    public PhotoItem photo;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public PhotoSelection(int index, PhotoItem photo) {
        this.index = index;
        this.photo = photo;
    }

    public final PhotoSelection copy() {
        return new PhotoSelection(this);
    }

    // Private

    private PhotoSelection(PhotoSelection other) {
        this.index = other.index;
        // The source photo must be non-null, since its copy method is called.
        this.photo = other.photo.copy();
    }
}
