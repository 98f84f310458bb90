/*
 * Holds the caches for layout previews: a memory cache for local photos, and two disk caches, JPEG
 * and PNG, that readString points at a folder chosen by a session id and a version. readString
 * must run before getKeys or getValues, which return null until then. clear and save act only on
 * the memory cache and, unlike the other methods, are not synchronized.
 */
package unnamed;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;

import java.io.File;

/**
 * Provide caches for layout preview.
 */
final class TemplateImageCacheManager implements TemplateCacheManager {

  private static final boolean LOGGING_ENABLED = ImageCacheConfig.LOGGING_ENABLED;

  private static final String TAG = "TemplateImageCacheManager";

  /**
   * The mem cache for local photos in layout preview.
   */
  private BitmapCache memCache;

  /**
   * Keeps current layouter's preview bitmaps.
   */
  private BitmapCache layoutDiskCache;
  /**
   * PNG companion of layoutDiskCache, always in the same directory; readString sets both together.
   */
  private BitmapCache layoutPngDiskCache;

  /**
   * Static, so the last session id and version are shared across instances even though the caches
   * themselves belong to each instance.
   */
  private static String sessionId = "";
  private static int sessionVersion = -1;

  public TemplateImageCacheManager() {
  }

  @Override
  public void clear() {
    if (LOGGING_ENABLED) {
      Crashlytics.log(Log.DEBUG, TAG, "Clear and lock layout preview local photos mem cache");
    }
    if (memCache != null) {
      memCache.evictAll();
    }
  }

  @Override
  public void save() {
    if (LOGGING_ENABLED) {
      Crashlytics.log(Log.DEBUG, TAG, "Clear and unlock layout preview local photos mem cache");
    }
    if (memCache != null) {
      memCache.close();
    }
  }

  @Override
  public synchronized BitmapCache getEntries() {
    if (memCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init local photos mem cache for layout preview");
      }
      memCache = new MemoryBitmapCache(0, false);
      memCache.remove("LayoutLocalPhotosMemCache");
    }
    return memCache;
  }

  /**
   * Returns the directory of the previous session's cache, or null if there was none or nothing changed.
   */
  @Override
  public synchronized String readString(String suffix, int fuzelVersion) {
    String oldPath = null;
    // Reconfigures when no cache exists yet, when the session id has changed, or when the cache's
    // getCurrentSize differs from the version. For example, the first readString("s1", 3) returns
    // null; the same call again returns null and changes nothing; readString("s2", 3) then returns
    // the folder for "s1" and 3.
    if (layoutDiskCache == null
        || !sessionId.equals(suffix)
        || layoutDiskCache.getCurrentSize() != fuzelVersion) {
      if (layoutDiskCache != null) {
        CacheDirectories.getInstance();
        // The old path is built from the stored static values before they are overwritten below.
        oldPath =
            CacheDirectories.getLayoutCache(
                App.getContext(), SessionConfig.label, sessionId, sessionVersion);
      }
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG,
            "Init layout preview disk cache. SessionID: " + suffix + ", session version: " +
                fuzelVersion);
      }
      sessionId = suffix;
      sessionVersion = fuzelVersion;

      CacheDirectories.getInstance();
      String dir =
          CacheDirectories.getLayoutCache(App.getContext(), SessionConfig.label, sessionId, fuzelVersion);
      File root = new File(dir);
      // Existing caches are reconfigured in place, so references returned earlier by getKeys and
      // getValues are still the current caches.
      if (layoutDiskCache == null) {
        layoutDiskCache = new DiskBitmapCache(root, -1, JPEG, 50, fuzelVersion);
      } else {
        ((DiskBitmapCache) layoutDiskCache).reconfigure(root, JPEG, fuzelVersion);
      }
      layoutDiskCache.remove("LayoutDiskCache");

      CacheDirectories.getInstance();
      // Uses the same arguments as above, so the PNG cache shares the JPEG cache's folder.
      dir =
          CacheDirectories.getLayoutCache(App.getContext(), SessionConfig.label, sessionId, fuzelVersion);
      root = new File(dir);
      if (layoutPngDiskCache == null) {
        layoutPngDiskCache = new DiskBitmapCache(root, -1, PNG, 100, fuzelVersion);
      } else {
        ((DiskBitmapCache) layoutPngDiskCache).reconfigure(root, PNG, fuzelVersion);
      }
      layoutPngDiskCache.remove("LayoutDiskCachePNG");
    }
    return oldPath;
  }

  @Override
  public synchronized BitmapCache getKeys() {
    if (layoutDiskCache == null) {
      if (LOGGING_ENABLED) {
        // Only logs, and only when logging is on; the method still returns null in that case.
        Logger.logError(TAG, "Should initialize the disk cache before calling this method!!!");
      }
    }
    return layoutDiskCache;
  }

  @Override
  public synchronized BitmapCache getValues() {
    if (layoutPngDiskCache == null) {
      if (LOGGING_ENABLED) {
        Logger.logError(TAG, "Should initialize the disk cache before calling this method!!!");
      }
    }
    return layoutPngDiskCache;
  }

  @Override
  public String readStringOrDefault(String sessionId, int sessionVersion) {
    CacheDirectories.getInstance();
    // Computes a layout cache path for any session without changing the stored session or the
    // caches.
    return CacheDirectories.getLayoutCache(App.getContext(), SessionConfig.label, sessionId, sessionVersion);
  }
}
