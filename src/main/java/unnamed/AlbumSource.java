package unnamed;

import com.zalsavel.common.photopicker.data.Album;

/**
 * A source of albums and their photos for the photo picker: the device's MediaStore or a social
 * account. Results come back page by page on the main thread.
 */
public interface AlbumSource {

  /**
   * Loads the albums; the callback gets a List of Album and the next page key.
   */
  void loadAlbums(Object pageKey, PageResultCallback callback);

  /**
   * Loads one page of an album's photos, the first one for a null key; the callback gets a List
   * of PhotoItem and the next page key.
   */
  void loadPhotos(Album album, Object pageKey, PageResultCallback callback);

  /**
   * Whether the source can be read now: storage permission for the device, a signed-in account
   * for a social source.
   */
  boolean hasStoragePermission();
}
