package unnamed;

import com.zalsavel.common.photopicker.data.Album;

/**
 * Interface definition for a callback to be invoked when an album is chosen.
 */
public interface AlbumSelectListener {

	/**
	 * Called after an album is selected.
	 *
	 * @param album album which is selected.
	 */
	void onAlbumSelected(Album album, AlbumSource photoDataSource);

}
