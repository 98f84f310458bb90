/*
 * Provides one disk cache for filter previews, created on the first get call and reused for the
 * rest of the object's life.
 */
package unnamed;

import static android.graphics.Bitmap.CompressFormat.JPEG;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;

import java.io.File;

/**
 * Provides the disk cache for filter previews.
 */
public final class MiscImageCacheManager implements LayerProvider {

  /**
   * Stores filtered fuzels. Version: session start time.
   */
  private BitmapCache filterPreviewDiskCache;

  public MiscImageCacheManager() {
  }

  private static final boolean LOGGING_ENABLED = ImageCacheConfig.LOGGING_ENABLED;

  private static final String TAG = "MiscImageCacheManager";

  @Override
  public synchronized BitmapCache get() {
    if (filterPreviewDiskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init filter preview disk cache");
      }
      CacheDirectories.getInstance();
      String dir = CacheDirectories.getSuffixedCache(
          App.getContext(), SessionConfig.label, SessionConfig.fuzelId, "filter_preview_cache");
      File root = new File(dir);
      // Unlike the other disk caches, this one passes 5_000_000L instead of -1 and uses
      // SessionConfig.startTime as the version, with the folder keyed by SessionConfig.fuzelId.
      // Both values are read only at creation, so later changes to them neither move nor
      // reconfigure the cache.
      filterPreviewDiskCache = new DiskBitmapCache(root, 5_000_000L, JPEG, 50, SessionConfig.startTime);
      filterPreviewDiskCache.remove("FilteredFuzelDiskCache");
    }
    return filterPreviewDiskCache;
  }

}
