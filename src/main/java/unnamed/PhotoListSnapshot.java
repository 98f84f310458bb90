package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;

/**
 * POJO class represents a snapshot of a list of PhotoItems and the focused PhotoItem.
 */
public final class PhotoListSnapshot {
	List<PhotoItem> photos;
	PhotoItem photo;

	/**
	 * Keeps the list by reference. photo is not checked to be in it.
	 */
	public PhotoListSnapshot(List<PhotoItem> photos, PhotoItem photo) {
		this.photos = photos;
		this.photo = photo;
	}
}
