package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;

/**
 * POJO class holding a list of photos and the focused photo.
 */
public final class PhotoListSelection {
	public PhotoItem focusedPhoto;

	List<PhotoItem> photos;

	/**
	 * Keeps the list by reference. focusedPhoto is not checked to be in it.
	 */
	public PhotoListSelection(List<PhotoItem> photos, PhotoItem focusedPhoto) {
		this.photos = photos;
		this.focusedPhoto = focusedPhoto;
	}
}
