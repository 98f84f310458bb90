/*
 * Serves device photos through AlbumSource. Each load call builds a one-shot task whose
 * runInBackground runs the matching static query on the app context's ContentResolver, and the
 * shared QueryTask base passes the returned list or error to the PageResultCallback. pageKey is
 * ignored and nothing is cached, so every load queries MediaStore again.
 */
package unnamed;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's photos as an album source. MediaStore's image buckets become LOCAL albums (newest
 * photo as cover), and an album's photos, or every photo for a null album, are read newest first
 * as LocalPhoto. Each load runs off the main thread and answers with a mutable list; a page holds
 * every photo, so the next page key is always null.
 */
public class AlbumLoader implements AlbumSource {
  private static final String TAG = "AlbumLoader";

  /**
   * Sorts by DATE_TAKEN descending; queryAlbums relies on this to pick each bucket's newest row as
   * its cover.
   */
  private static final String ORDER = MediaStore.Images.Media.DATE_TAKEN + " DESC";

  @Override
  public void loadAlbums(Object pageKey, PageResultCallback callback) {
    new AlbumsTask(callback).executeCompat();
  }

  @Override
  public void loadPhotos(Album album, Object pageKey, PageResultCallback callback) {
    // A null album maps to a null bucket id, which queryPhotos turns into an unfiltered query over
    // all images.
    new PhotosTask(album == null ? null : album.getId(), callback).executeCompat();
  }

  /**
   * MediaStore can be read once READ_EXTERNAL_STORAGE is granted.
   */
  @Override
  public boolean hasStoragePermission() {
    return ContextCompat.checkSelfPermission(BaseNABApp.getAppContext(),
        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  static List<Album> queryAlbums(ContentResolver resolver) {
    // LinkedHashMap keeps buckets in the order their first row appeared, so albums are listed
    // newest photo first.
    Map<String, Album> albums = new LinkedHashMap<>();
    // Column indices read below follow this projection: 0 _ID, 1 DATA, 2 BUCKET_ID, 3
    // BUCKET_DISPLAY_NAME.
    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, ORDER);
    // A null cursor gives an empty list, not an error.
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          String path = cursor.getString(1);
          String bucketId = cursor.getString(2);
          // Rows without a file path or bucket id are skipped and not counted toward any album.
          if (path == null || bucketId == null) {
            continue;
          }
          Album album = albums.get(bucketId);
          if (album == null) {
            // Rows come newest first, so a bucket's first row is its cover.
            album = new Album(Album.AlbumType.LOCAL);
            album.setId(bucketId);
            album.setName(cursor.getString(3));
            album.setAlbumPath(new File(path).getParent());
            album.setThumbnail(new LocalPhoto(path, cursor.getLong(0)));
            // The count starts at 0 and the next line adds every row, the first included; a bucket
            // with three images ends at 3.
            album.setServerPhotoCount(0);
            albums.put(bucketId, album);
          }
          album.setServerPhotoCount(album.getServerPhotoCount() + 1);
        }
      } finally {
        cursor.close();
      }
    }
    return new ArrayList<>(albums.values());
  }

  static List<PhotoItem> queryPhotos(ContentResolver resolver, String bucketId) {
    List<PhotoItem> photos = new ArrayList<>();
    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
        bucketId == null ? null : MediaStore.Images.Media.BUCKET_ID + " = ?",
        bucketId == null ? null : new String[] { bucketId }, ORDER);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          String path = cursor.getString(1);
          if (path != null) {
            photos.add(new LocalPhoto(path, cursor.getLong(0)));
          }
        }
      } finally {
        cursor.close();
      }
    }
    return photos;
  }

  /**
   * Hands the loaded list, or the failure, to the callback on the main thread.
   */
  abstract static class QueryTask extends ContextAsyncTask {
    PageResultCallback callback;

    QueryTask(PageResultCallback callback) {
      // The base gets null; the queries use BaseNABApp's app context instead.
      super(null);
      this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
      // The base handler runs first, then the callback receives the result with a null second
      // argument; a null callback is skipped.
      super.onSuccess(result);
      if (callback != null) callback.onResult(result, null);
    }

    @Override
    public final void onError(Throwable err) {
      super.onError(err);
      Crashlytics.log(Log.WARN, TAG, "MediaStore query failed: " + err);
      if (callback != null) callback.onError(err);
    }
  }

  static final class AlbumsTask extends QueryTask {
    AlbumsTask(PageResultCallback callback) {
      super(callback);
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      // Ignores args; the ContentResolver comes from the app context at run time.
      return queryAlbums(BaseNABApp.getAppContext().getContentResolver());
    }
  }

  static final class PhotosTask extends QueryTask {
    final String bucketId;

    PhotosTask(String bucketId, PageResultCallback callback) {
      super(callback);
      this.bucketId = bucketId;
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      // Ignores args and queries with the bucket id fixed at construction.
      return queryPhotos(BaseNABApp.getAppContext().getContentResolver(), bucketId);
    }
  }
}
