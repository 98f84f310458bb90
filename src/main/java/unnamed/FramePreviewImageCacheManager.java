/*
 * Holds the caches for frame previews shown in lists: one in-memory cache created on the first
 * getDefault call, and one JPEG disk cache whose directory depends on a suffix and a version.
 * putInt points the disk cache at a folder, and getItem returns it, falling back to version 0 when
 * putInt was never called. flush and clear act only on the memory cache.
 */
package unnamed;

import static android.graphics.Bitmap.CompressFormat.JPEG;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;

import java.io.File;

/**
 * Provide cache for frame in list preview.
 */
public final class FramePreviewImageCacheManager implements BitmapCacheManager {

  private static final boolean LOGGING_ENABLED = ImageCacheConfig.LOGGING_ENABLED;

  private static final String TAG = "FramePreviewImageCacheManager";

  /**
   * The fixed mem cache for frame preview
   */
  private BitmapCache fixedMemCache;

  /**
   * Disk cache for frame preview, depending on version
   */
  private BitmapCache diskCache;

  public FramePreviewImageCacheManager() {
  }

  @Override
  public synchronized BitmapCache getDefault() {
    if (fixedMemCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init frame preview fixed mem cache");
      }
      // Built with -1 and false, then onLowMemory and remove are each called once, right after
      // creation.
      fixedMemCache = new MemoryBitmapCache(-1, false);
      fixedMemCache.onLowMemory();
      fixedMemCache.remove("FrameFixedMemCache");
    }
    return fixedMemCache;
  }

  @Override
  public synchronized void putInt(String suffix, int version) {
    // Rebuilds only when there is no cache yet or getCurrentSize differs from the requested
    // version; a new suffix with the same version keeps the old directory.
    if (diskCache == null || diskCache.getCurrentSize() != version) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init frame preview disk cache. Fuzel version: " + version);
      }

      CacheDirectories.getInstance();
      String dir =
          CacheDirectories.getFramePreviewCache(App.getContext(), SessionConfig.label, suffix, version);
      File root = new File(dir);
      // After the first build, the same object is reconfigured in place, so references handed out
      // earlier by getItem are still the current cache.
      if (diskCache == null) {
        diskCache = new DiskBitmapCache(root, -1, JPEG, 50, version);
      } else {
        ((DiskBitmapCache) diskCache).reconfigure(root, JPEG, version);
      }

      diskCache.remove("FramePreviewDiskCache");
    }
  }

  @Override
  public synchronized BitmapCache getItem(String suffix) {
    // The suffix matters only when no disk cache exists yet; for example, getItem("a") followed by
    // getItem("b") returns the cache made for "a" at version 0 both times.
    if (diskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init frame preview disk cache version 0");
      }
      putInt(suffix, 0);
    }
    return diskCache;
  }

  @Override
  public String getString(String suffix, int version) {
    CacheDirectories.getInstance();
    // Computes the same path putInt would use, without touching the cache.
    return CacheDirectories.getFramePreviewCache(App.getContext(), SessionConfig.label, suffix, version);
  }

  @Override
  public synchronized void flush() {
    if (fixedMemCache != null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "unlock frame preview fixed mem cache");
      }
      // flush calls close on the memory cache, while clear below calls evictAll; neither touches
      // the disk cache.
      fixedMemCache.close();
    }
  }

  @Override
  public synchronized void clear() {
    if (fixedMemCache != null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Clear and lock frame preview fixed mem cache");
      }
      fixedMemCache.evictAll();
    }
  }

}
