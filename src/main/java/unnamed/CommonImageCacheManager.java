/*
 * Lazily builds and hands out the app's shared disk bitmap caches, one DiskBitmapCache per kind of
 * image, each rooted in a directory that CacheDirectories derives from the app context and
 * SessionConfig.label. Each getter creates its cache on first use, calls remove on it with a label
 * string, stores it in a field and returns that same object afterwards. findItem is the exception:
 * it builds a fresh, unstored cache on every call. Thumbnails use JPEG at quality 50 and patterns
 * JPEG at 80; every other cache uses PNG at 100. ImageCacheService creates one instance and
 * exposes it through getCacheStore.
 */
package unnamed;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static android.graphics.Bitmap.CompressFormat.PNG;

import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;

import java.io.File;

/**
 * Provides the common disk caches (thumbnails, frames, stickers, labels, patterns, blur, decors).
 */
public final class CommonImageCacheManager implements ItemProvider {

  /**
   * Copied once at class load, so later changes to ImageCacheConfig.LOGGING_ENABLED, which is not
   * final, do not reach this class.
   */
  private static final boolean LOGGING_ENABLED = ImageCacheConfig.LOGGING_ENABLED;

  private static final String TAG = "CommonImageCacheManager";

  /**
   * Disk cache for small thumbnails.
   */
  private BitmapCache thumbnailSmallDiskCache;

  /**
   * Disk cache for large thumbnails.
   */
  private BitmapCache thumbnailLargeDiskCache;

  /**
   * Disk cache for frames.
   */
  private BitmapCache frameDiskCache;

  /**
   * Disk cache for frame layers.
   */
  private BitmapCache frameLayerDiskCache;

  /**
   * Disk cache for sticker previews.
   */
  private BitmapCache stickerPreviewDiskCache;

  /**
   * Disk cache for pattern previews.
   */
  private BitmapCache patternPreviewDiskCache;

  /**
   * Disk cache for label previews.
   */
  private BitmapCache labelDiskCache;

  /**
   * Disk cache for blurred bitmaps.
   */
  private BitmapCache blurBitmapDiskCache;

  public CommonImageCacheManager() {
  }

  /**
   * The disk cache for thumbnails of the given size type.
   */
  @Override
  public BitmapCache getCacheFor(SizeF size, LocalThumbnail.Size sizeType) {
    // The directory is computed on every call but used only while the cache for that size type is
    // still null. So the size passed on the first SMALL call fixes the small cache's directory,
    // and a later call with another size returns that same cache. Unlike the other getters, this
    // method is not synchronized.
    CacheDirectories.getInstance();
    String dir =
        CacheDirectories.getThumbnailCache(App.getContext(), SessionConfig.label, size);
    Bitmap.CompressFormat f = JPEG;
    int quality = 50;

    // Any size type other than SMALL, including null, selects the large cache.
    if (sizeType == LocalThumbnail.Size.SMALL) {
      if (thumbnailSmallDiskCache == null) {
        File root = new File(dir);
        // Both thumbnail caches share the JPEG quality 50 settings chosen above and differ only in
        // their directory and the label passed to remove.
        thumbnailSmallDiskCache = new DiskBitmapCache(root, -1, f, quality, 0);
        thumbnailSmallDiskCache.remove("ThumbnailDiskCacheSmallJpg");
      }

      return thumbnailSmallDiskCache;
    } else {
      if (thumbnailLargeDiskCache == null) {
        File root = new File(dir);
        thumbnailLargeDiskCache = new DiskBitmapCache(root, -1, f, quality, 0);
        thumbnailLargeDiskCache.remove("ThumbnailDiskCacheLargeJpg");
      }

      return thumbnailLargeDiskCache;
    }
  }

  @Override
  public synchronized BitmapCache getDefaultCache() {
    // The blur cache is kept lossless as PNG at quality 100, and synchronization means concurrent
    // first calls create only one instance.
    if (blurBitmapDiskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init blur bitmap disk cache");
      }
      CacheDirectories.getInstance();
      String dir =
          CacheDirectories.getBlurCache(App.getContext(), SessionConfig.label);
      blurBitmapDiskCache = new DiskBitmapCache(new File(dir), -1, PNG, 100, 0);
      blurBitmapDiskCache.remove("BlurBitmapDiskCache");
    }
    return blurBitmapDiskCache;
  }

  @Override
  public synchronized BitmapCache getPrimary() {
    // The primary cache holds frames.
    if (frameDiskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init frame disk cache");
      }
      CacheDirectories.getInstance();
      String dir = CacheDirectories.getFrameCache(App.getContext(), SessionConfig.label);
      File dirRoot = new File(dir);
      frameDiskCache = new DiskBitmapCache(dirRoot, -1, PNG, 100, 0);
      frameDiskCache.remove("FrameDiskCache");
    }
    return frameDiskCache;
  }

  @Override
  public synchronized BitmapCache getSecondary() {
    // The secondary cache holds frame layers, in its own directory from getFrameLayerCache but
    // with the same PNG settings as frames.
    if (frameLayerDiskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init frame disk cache");
      }
      CacheDirectories.getInstance();
      String dir =
          CacheDirectories.getFrameLayerCache(App.getContext(), SessionConfig.label);
      File dirRoot = new File(dir);
      frameLayerDiskCache = new DiskBitmapCache(dirRoot, -1, PNG, 100, 0);
      frameLayerDiskCache.remove("FrameLayerDiskCache");
    }
    return frameLayerDiskCache;
  }

  @Override
  public synchronized BitmapCache getTertiary() {
    // The tertiary cache holds sticker previews as PNG at quality 100.
    if (stickerPreviewDiskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init sticker preview disk cache");
      }
      CacheDirectories.getInstance();
      String dir =
          CacheDirectories.getStickerCache(App.getContext(), SessionConfig.label);
      File root = new File(dir);
      stickerPreviewDiskCache = new DiskBitmapCache(root, -1, PNG, 100, 0);
      stickerPreviewDiskCache.remove("StickerDiskCache");
    }
    return stickerPreviewDiskCache;
  }

  @Override
  public synchronized BitmapCache getQuaternary() {
    // The quaternary cache holds label previews with the same PNG settings.
    if (labelDiskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init label disk cache");
      }
      CacheDirectories.getInstance();
      String dir =
          CacheDirectories.getLabelCache(App.getContext(), SessionConfig.label);
      File root = new File(dir);
      labelDiskCache = new DiskBitmapCache(root, -1, PNG, 100, 0);
      labelDiskCache.remove("LabelDiskCache");
    }
    return labelDiskCache;
  }

  @Override
  public synchronized BitmapCache getFallback() {
    // The fallback cache holds pattern previews and is the only lazily held cache encoded as JPEG
    // at quality 80 rather than the thumbnails' 50.
    if (patternPreviewDiskCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init pattern preview disk cache");
      }
      CacheDirectories.getInstance();
      String dir = CacheDirectories.getPatternCache(App.getContext(), SessionConfig.label);
      File root = new File(dir);
      patternPreviewDiskCache = new DiskBitmapCache(root, -1, JPEG, 80, 0);
      patternPreviewDiskCache.remove("PatternDiskCache");
    }
    return patternPreviewDiskCache;
  }

  @Override
  public String getDirectoryName() {
    // Unlike the getters above, this goes through the CacheDirectories instance rather than its
    // static helpers.
    return CacheDirectories.getInstance().getDirectoryName();
  }

  @Override
  public String getFileSuffix() {
    CacheDirectories.getInstance();
    // The value returned is the directory path that getAdCache builds for the current session
    // label.
    return CacheDirectories.getAdCache(App.getContext(), SessionConfig.label);
  }

  @Override
  public BitmapCache findItem(String key) {
    CacheDirectories.getInstance();
    // Each call builds a new cache in a per-key directory under decors_cache, so two calls with
    // the same key give two separate cache objects over the same folder.
    String dir =
        CacheDirectories.getSuffixedCache(App.getContext(), SessionConfig.label, key, "decors_cache");
    {
      File root = new File(dir);
      // Makes sure the per-key folder exists before the cache is built on it.
      if (!root.exists()) {
        root.mkdirs();
      }
    }
    if (LOGGING_ENABLED) {
      Crashlytics.log(Log.DEBUG, TAG, "Init decor layer PNG disk cache");
    }
    File root1 = new File(dir);
    BitmapCache dc = new DiskBitmapCache(root1, -1, PNG, 100, 0);
    // The key is appended to the label; for example, key "k1" gives "DecorLayerDiskCachePNG_k1".
    dc.remove("DecorLayerDiskCachePNG_" + key);
    return dc;
  }

}
