/*
 * Finds cached photo files, reads and writes small per-photo JSON meta files, and sizes a reusable
 * bitmap for the photo pre-processor. Paths join one of two directories, taken from
 * CacheDirectories at construction, with each photo's path hash. An in-memory map built with a
 * capacity of 50 sits in front of the meta files. preprocessPhotos and createPreprocessTask set
 * the shared executor field, and stopPreprocessing uses it and then clears it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages cached photo files and photo meta data.
 */
public final class PhotoManager implements CacheKeyProvider {
  private static final boolean LOGGING_ENABLED = ImageCacheConfig.LOGGING_ENABLED;

  private static final String TAG = "PhotoManager";

  private static PhotoManager sInstance;

  /**
   * Set by createPreprocessTask and preprocessPhotos and cleared by stopPreprocessing;
   * stopPreprocessing acts only on whichever pre-processor was stored last.
   */
  public BitmapPreProcessor executor;

  private String imageCacheDir;
  private String metaCacheDir;

  /**
   * Keyed by PhotoItem.getId, whereas file paths use getPathHash.
   */
  private LruMap<String, ImageInfo> memoryCache = new LruMap<>(50);

  public static synchronized PhotoManager getInstance() {
    if (sInstance == null) {
      sInstance = new PhotoManager();
    }
    return sInstance;
  }

  private PhotoManager() {
    CacheNameProvider arm = CacheDirectories.getInstance();
    imageCacheDir = arm.getDirectoryName();
    metaCacheDir = arm.getFileSuffix();
  }

  @Override
  public String getCacheId(PhotoItem item) {
    // Retries the lookup if the constructor got null; if it is still null, the path begins with
    // the text "null".
    if (imageCacheDir == null) {
      CacheNameProvider pathProvider = CacheDirectories.getInstance();
      imageCacheDir = pathProvider.getDirectoryName();
    }
    return imageCacheDir + File.separator + item.getPathHash();
  }

  private String getMetaPath(PhotoItem item) {
    if (metaCacheDir == null) {
      CacheNameProvider pathProvider = CacheDirectories.getInstance();
      metaCacheDir = pathProvider.getFileSuffix();
    }
    return metaCacheDir + File.separator + item.getPathHash();
  }

  @Override
  public File getCacheFile(PhotoItem source) {
    String filePath = getCacheId(source);
    File file = new File(filePath);
    // Null means no cached copy exists, and preprocessPhotos treats that as the photo still
    // needing work.
    if (file.exists()) {
      return file;
    }
    return null;
  }

  @Override
  public String hashCacheId(String primaryKey) {
    CacheDirectories.getInstance();
    return CacheDirectories.getImagesDir(App.getContext(), primaryKey);
  }

  public Loader<Void> createPreprocessTask(PhotoItem photoItem, int maxSize) {
    this.executor = BitmapPreProcessor.getInstance();
    BitmapPreProcessor p = this.executor;
    // Also stores the pre-processor in executor, so a later stopPreprocessing clears this pool.
    return new BitmapPreProcessor.PreProcessTask(p, photoItem, p.bitmapPool, maxSize);
  }

  /**
   * Puts one bitmap, large enough for the biggest uncached photo, into the pre-processor's pool.
   */
  public void preprocessPhotos(List<PhotoItem> photoList, int maxSideLength) {
    this.executor = BitmapPreProcessor.getInstance();
    BitmapPreProcessor p = this.executor;
    // Without a pool there is nowhere to put the bitmap, so nothing is measured.
    if (p.bitmapPool == null) {
      return;
    }

    SizeF bitmapSize = null;
    for (PhotoItem photoItem : photoList) {
      PhotoManager provider = PhotoManager.getInstance();
      // Photos that already have a cache file are skipped.
      if (provider.getCacheFile(photoItem) == null) {
        final String filePath = photoItem.name;
        if (TextUtils.isEmpty(filePath)) {
          // An empty name ends the whole scan, not just this photo, so photos after it are never
          // measured.
          break;
        }

        // Fills in the original size from the image info cache when possible; on a miss it stays
        // null, and the bounds are decoded from the file below.
        if (photoItem.originalSize == null) {
          ImageInfoCache imageInfoCache = AppEnvironment.getInstance().cacheProvider.getImageInfoCache();
          BitmapCache.PoolEntry entry = null;
          if (imageInfoCache != null) {
            entry = imageInfoCache.getImageInfo(photoItem);
          }
          if (entry != null) {
            photoItem.setOriginalSize(entry.dimensions);
          } else {
            photoItem.setOriginalSize(null);
          }
        }

        int width = 0;
        int height = 0;
        if (photoItem.originalSize != null) {
          width = (int) photoItem.originalSize.width;
          height = (int) photoItem.originalSize.height;
        } else {
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(filePath);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Reads only the header to get width and height, without allocating pixels; if an
            // exception is thrown before they are read, both stay 0.
            decodeOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFileDescriptor(fis.getFD(), null, decodeOptions);
            width = decodeOptions.outWidth;
            height = decodeOptions.outHeight;
          } catch (Exception ex) {
            Logger.logWarning("BitmapPreProcessor", ex);
          } finally {
            IoUtils.closeQuietly(fis);
          }
        }

        // Calculate bitmap dimension
        final Matrix m = BitmapUtils.getExifRotationMatrix(width, height, photoItem.name);
        final int sampleSize = BitmapPreProcessor.computeSampleSize(width, height, maxSideLength);
        // A photo gets a nonzero size only if it needs downsampling or an EXIF rotation; otherwise
        // it counts as 0 x 0. For example, 4000 x 3000 with a sample size of 4 gives 1000 x 750,
        // and ceil rounds up, so a side of 4001 gives 1001.
        final int resultWidth = sampleSize > 1 || m != null
            ? (int) Math.ceil(((double) width) / sampleSize) : 0;
        final int resultHeight = sampleSize > 1 || m != null
            ? (int) Math.ceil(((double) height) / sampleSize) : 0;

        // Keep the largest result size
        if (bitmapSize == null) {
          bitmapSize = new SizeF(0, 0);
        }
        double bitmapBoxSize = bitmapSize.height * bitmapSize.width;
        double resultBoxSize = resultWidth * resultHeight;
        // Compares areas, so a tall 500 x 2000 (1,000,000) beats a 900 x 900 (810,000), and its
        // width and height are kept together.
        if (bitmapBoxSize < resultBoxSize) {
          bitmapSize.width = resultWidth;
          bitmapSize.height = resultHeight;
        }
      }
    }
    // The size is null when every photo was already cached or the scan ended at once, and zero
    // when no photo needed scaling or rotation.
    if (bitmapSize == null || bitmapSize.width <= 0 || bitmapSize.height <= 0) {
      return;
    }
    Bitmap bitmap =
        Bitmap.createBitmap((int) bitmapSize.width, (int) bitmapSize.height, Bitmap.Config.ARGB_8888);
    // A single ARGB_8888 bitmap takes 4 bytes per pixel, so 1000 x 750 costs about 3 MB.
    p.bitmapPool.put(bitmap);
  }

  public void stopPreprocessing() {
    // Clears the pool of the pre-processor stored last, then forgets it.
    if (executor != null && executor.bitmapPool != null) {
      executor.bitmapPool.clear(true);
    }
    executor = null;
  }

  public ImageInfo getPhotoMeta(PhotoItem file) {
    String photoId = file.getId();
    ImageInfo metaData = memoryCache.get(photoId);
    // A meta file read from disk is returned without being added to the memory map, so every miss
    // reads the file again; a missing or unreadable file gives null.
    if (metaData == null) {
      String photoMetaPath = getMetaPath(file);
      metaData = loadPhotoMeta(photoMetaPath);
    }
    return metaData;
  }

  public void savePhotoMeta(PhotoItem file, ImageInfo metaData) {
    String photoId = file.getId();
    // The memory map is updated before the file write, so it holds the new data even if the write
    // fails.
    memoryCache.put(photoId, metaData);
    String path = getMetaPath(file);
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject();
      jsonObject.put("width", metaData.width);
      jsonObject.put("height", metaData.height);
      // targetWidth and targetHeight are stored under the mid_point_x and mid_point_y keys, and
      // loadPhotoMeta reads the same keys back.
      jsonObject.put("mid_point_x", metaData.targetWidth);
      jsonObject.put("mid_point_y", metaData.targetHeight);
      FileUtils.writeTextFile(jsonObject.toString(), new File(path));
    } catch (JSONException e) {
      e.printStackTrace();
      if (LOGGING_ENABLED) {
        Crashlytics.log(Log.WARN, TAG, "Save photo meta data failed");
      }
    }
  }

  private static ImageInfo loadPhotoMeta(String metaPath) {
    ImageInfo metaData = null;
    try {
      String textFile = FileUtils.readTextFile(metaPath);
      metaData = new ImageInfo();
      JSONObject jsonObject = new JSONObject(textFile);
      // Missing keys become -1, while an unreadable file or bad JSON makes the whole result null.
      metaData.width = jsonObject.optInt("width", -1);
      metaData.height = jsonObject.optInt("height", -1);
      metaData.targetWidth = jsonObject.optInt("mid_point_x", -1);
      metaData.targetHeight = jsonObject.optInt("mid_point_y", -1);
    } catch (Exception ex) {
      metaData = null;
    }
    return metaData;
  }
}
