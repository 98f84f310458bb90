/*
 * Process-wide holder of the image caches: getInstance returns one lazily created service, and
 * each getter lazily creates its manager or cache once and then returns that same object.
 * clearAllCaches fans out to three managers in a fixed order. clearDedicatedMemCache is called by
 * the secondary loader in ImageLoaders when its pool stops. The getters and clearing methods are
 * synchronized on the service instance.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * This class will hold all caches, as long as the app is still operating.
 */
public final class ImageCacheService implements ImageCacheProvider {

  private static final boolean LOGGING_ENABLED = ImageCacheConfig.LOGGING_ENABLED;

  private static final String TAG = "ImageCacheService";

  private static ImageCacheService instance;

  private ItemProvider commonCacheManager;

  private ImageInfoCache previewCacheManager;

  private BitmapMemCacheManager bitmapMemCacheManager;

  private TemplateCacheManager templateCacheManager;

  private BitmapCacheManager framePreviewCacheManager;

  private LayerProvider miscCacheManager;

  /**
   * Dedicated memory cache.
   */
  private BitmapCache dedicatedMemCache;

  /**
   * Resets the canvas bitmap manager, then calls save on the template manager, which closes its
   * memory cache, and clear on the frame preview manager, which evicts its fixed memory cache.
   * Each getter creates its manager first if it does not exist yet.
   */
  public synchronized void clearAllCaches() {
    getBitmapMemCacheManager().reset();

    // Unlock the mem cache of layout preview.
    getTemplateCacheManager().save();

    // Clear and lock the fixed mem cache of frame preview.
    getFramePreviewCacheManager().clear();
  }

  public synchronized void clearDedicatedMemCache() {
    // Does nothing until getMemoryCache has created the cache, so calling it early never allocates
    // one.
    if (dedicatedMemCache != null) {
      dedicatedMemCache.clearAll();
    }
  }

  /**
   * Never returns null.
   */
  @Override
  public synchronized BitmapCache getMemoryCache() {
    if (dedicatedMemCache == null) {
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.DEBUG, TAG, "Init dedicated mem cache");
      }
      // Built with 0 where the frame preview memory cache passes -1.
      dedicatedMemCache = new MemoryBitmapCache(0, false);
      dedicatedMemCache.remove("DedicatedMemCache");
    }
    return dedicatedMemCache;
  }

  private synchronized ItemProvider getCommonCacheManager() {
    if (commonCacheManager == null) {
      commonCacheManager = new CommonImageCacheManager();
    }
    return commonCacheManager;
  }

  public static synchronized ImageCacheService getInstance() {
    if (instance == null) {
      instance = new ImageCacheService();
    }
    return instance;
  }

  @Override
  public CacheProvider getCacheStore() {
    // Not synchronized itself, but the private getter it delegates to is, so the common manager is
    // still created only once.
    return getCommonCacheManager();
  }

  @Override
  public synchronized ImageInfoCache getImageInfoCache() {
    if (previewCacheManager == null) {
      previewCacheManager = new ImageInfoCache();
    }
    return previewCacheManager;
  }

  @Override
  public synchronized BitmapMemCacheManager getBitmapMemCacheManager() {
    if (bitmapMemCacheManager == null) {
      bitmapMemCacheManager = new CanvasImageCacheManager();
    }
    return bitmapMemCacheManager;
  }

  @Override
  public synchronized TemplateCacheManager getTemplateCacheManager() {
    if (templateCacheManager == null) {
      templateCacheManager = new TemplateImageCacheManager();
    }
    return templateCacheManager;
  }

  @Override
  public synchronized BitmapCacheManager getFramePreviewCacheManager() {
    if (framePreviewCacheManager == null) {
      framePreviewCacheManager = new FramePreviewImageCacheManager();
    }
    return framePreviewCacheManager;
  }

  @Override
  public synchronized LayerProvider getMiscCacheManager() {
    if (miscCacheManager == null) {
      miscCacheManager = new MiscImageCacheManager();
    }
    return miscCacheManager;
  }

}
