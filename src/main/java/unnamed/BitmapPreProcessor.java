/*
 * Prepares a photo for later use. It decodes the source down to a target pixel count, corrects its
 * EXIF orientation, writes the result to the photo's cache path, and stores a face-based anchor
 * point as photo metadata. PreProcessTask is the entry point: it skips the work when a cached file
 * and complete metadata exist, and otherwise opens the source and hands it to processPhotoFile.
 * That method uses createDecodeOptions to size the decode and borrow a reusable bitmap from the
 * pool, then detectFaces and applyFaceDetection to set the anchor. Borrowed bitmaps go back
 * through recycleBitmap once their pixels are saved or scanned.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public final class BitmapPreProcessor {
    public static final boolean DEBUG = ImageCacheConfig.LOGGING_ENABLED;
    private static BitmapPreProcessor instance;
    /**
     * Left null by the constructor when the simple-pool flag is set; otherwise it is a two-entry
     * LRU pool.
     */
    public BitmapPool bitmapPool;

    private BitmapPreProcessor() {
        if (!PlatformFeatures.useSimplePool) {
            this.bitmapPool = new LruBitmapPool(2);
            this.bitmapPool.setTag("BitmapPool_for_Preprocessor");
        }
    }

    /**
     * Builds the single instance on the first call, under the class lock.
     */
    public static synchronized BitmapPreProcessor getInstance() {
        BitmapPreProcessor bitmapPreProcessor;
        synchronized (BitmapPreProcessor.class) {
            if (instance == null) {
                instance = new BitmapPreProcessor();
            }
            bitmapPreProcessor = instance;
        }
        return bitmapPreProcessor;
    }

    /**
     * Picks a decode sample so that width*height divided by the sample squared lands near
     * targetPixels. The linear ratio is the square root of the area ratio, rounded up and then
     * passed to IoUtils.nextPowerOfTwo. For 4000x3000 and 480000 target pixels the ratio is
     * sqrt(25) = 5 before that rounding.
     */
    public static int computeSampleSize(int width, int height, int targetPixels) {
        double sampleSize = Math.sqrt(((double) (width * height)) / ((double) targetPixels));
        // A zero-area image gives 0 here; 0.1 makes the ceiling 1 rather than 0.
        if (sampleSize <= 0.0d) {
            sampleSize = 0.1d;
        }
        return IoUtils.nextPowerOfTwo((int) Math.ceil(sampleSize));
    }

    /**
     * Gives a live bitmap back to the pool when one is passed, and recycles it otherwise. Null and
     * already-recycled bitmaps are ignored, so callers can pass an inBitmap that was never set.
     */
    public static void recycleBitmap(Bitmap bitmap, BitmapPool pool) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (pool != null) {
                pool.put(bitmap);
            } else {
                bitmap.recycle();
            }
        }
    }

    /**
     * First reads only the image bounds, then turns the same options into a full-decode request
     * with the computed sample size. The returned options still hold the original outWidth and
     * outHeight, which processPhotoFile relies on. When the sample is 1 or the platform allows
     * reuse, a mutable bitmap of the scaled size is borrowed as inBitmap, and the caller must give
     * it back. With a null pool, inBitmap stays null.
     */
    public static BitmapFactory.Options createDecodeOptions(
            FileDescriptor src, Bitmap.Config preferredConfig, int targetPixels, BitmapPool pool
    ) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = preferredConfig;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(src, null, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        options.inSampleSize = computeSampleSize(originalWidth, originalHeight, targetPixels);
        options.inJustDecodeBounds = false;
        DecodeUtils.enableMutable(options);
        if (options.inSampleSize > 1 && DEBUG) {
            Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Bitmap too big. Need to down-sample.");
        }
        // The scaled size is rounded up and is the size requested from the pool; for example,
        // 1001x750 at sample 2 gives 501x375.
        int scaledWidth = (int) Math.ceil(((double) originalWidth) / ((double) options.inSampleSize));
        int scaledHeight = (int) Math.ceil(((double) originalHeight) / ((double) options.inSampleSize));
        if (options.inSampleSize == 1 || PlatformFeatures.reuseBitmaps) {
            options.inBitmap = pool != null ? pool.obtain(scaledWidth, scaledHeight, true) : bitmap;
        }
        return options;
    }

    /**
     * Finds at most one face and returns the count, or 0 if detection throws. The platform
     * FaceDetector needs an even width, so an odd-width bitmap is first stretched by one column
     * into a temporary copy. The finally block releases that copy, while the caller keeps
     * ownership of the input.
     */
    @TargetApi(19)
    public static int detectFaces(Bitmap bitmap, BitmapPool pool, FaceDetector.Face[] faceArray) {
        Bitmap resizedBitmap;
        if (bitmap.getWidth() % 2 != 0) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Bitmap width is odd, need to rescale before detecting faces.");
            }
            // For example, a 301x400 bitmap becomes 302x400.
            int newWidth = bitmap.getWidth() + 1;
            int newHeight = bitmap.getHeight();
            if (pool != null) {
                resizedBitmap = pool.obtain(newWidth, newHeight, true);
                // reconfigure, an API 19 call, sets the borrowed bitmap to the exact size and the
                // RGB_565 format the detector accepts.
                resizedBitmap.reconfigure(newWidth, newHeight, Bitmap.Config.RGB_565);
                new Canvas(resizedBitmap).drawBitmap(bitmap, null, new Rect(0, 0, newWidth, newHeight), null);
            } else {
                resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }
        } else {
            resizedBitmap = bitmap;
        }
        try {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Detecting faces...");
            }
            int foundFaces = new FaceDetector(resizedBitmap.getWidth(), resizedBitmap.getHeight(), 1).findFaces(resizedBitmap, faceArray);
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Detecting faces finished");
            }
            return foundFaces;
        } catch (Exception e) {
            if (DEBUG) {
                Crashlytics.log(Log.WARN, "BitmapPreProcessor", "Failed to detect faces: " + e.toString());
            }
            return 0;
        } finally {
            if (resizedBitmap != bitmap) {
                recycleBitmap(resizedBitmap, pool);
            }
        }
    }

    /**
     * Copies the stored original size and anchor onto the photo item; a null ImageInfo leaves the
     * item unchanged.
     */
    private static void applyMetadata(PhotoItem photoItem, ImageInfo dimensions) {
        if (dimensions != null) {
            photoItem.setOriginalSize(new SizeF(dimensions.width, dimensions.height));
            photoItem.setAnchor((double) dimensions.targetWidth, (double) dimensions.targetHeight);
        }
    }

    /**
     * Turns detection output into photo metadata and saves it. Only the first face's midpoint
     * becomes the anchor, scaled back by inSampleSize: a midpoint x of 300 at sample 4 gives an
     * anchor x of 1200. With no faces the anchor is -1000,-1000, which later runs treat as already
     * known, unlike -1,-1.
     */
    public static void applyFaceDetection(
            PhotoItem photoItem, int width, int height, FaceDetector.Face[] faceArray, int detectedFaceCount, int inSampleSize
    ) {
        ImageInfo newDimensions = new ImageInfo(width, height);
        PointF midPoint = new PointF(-1.0f, -1.0f);
        if (detectedFaceCount > 0) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Faces found in image!!!");
            }
            int[] xPositions = new int[detectedFaceCount];
            int[] yPositions = new int[detectedFaceCount];
            for (int i = 0; i < detectedFaceCount; i++) {
                faceArray[i].getMidPoint(midPoint);
                xPositions[i] = (int) midPoint.x;
                yPositions[i] = (int) midPoint.y;
            }
            newDimensions.targetWidth = xPositions[0] * inSampleSize;
            newDimensions.targetHeight = yPositions[0] * inSampleSize;
        } else {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "No faces found in image!");
            }
            newDimensions.targetWidth = -1000;
            newDimensions.targetHeight = -1000;
        }
        BitmapPreProcessor.applyMetadata(photoItem, newDimensions);
        PhotoManager.getInstance().savePhotoMeta(photoItem, newDimensions);
    }

    /**
     * Produces the cached copy of one photo and its anchor metadata. If the image needs neither
     * rotation nor down-sampling, the source file is copied unchanged. Otherwise it is decoded,
     * rotated if needed, and re-encoded to the cache path at quality 100. A face is searched for
     * only when no usable anchor is stored.
     */
    private static void processPhotoFile(PhotoItem photoItem, FileDescriptor originalFileDescriptor, int targetPixels, BitmapPool pool) throws Exception {
        // This first pass gets no pool, so nothing is borrowed; it only supplies the original size
        // and the sample size.
        BitmapFactory.Options options = createDecodeOptions(originalFileDescriptor, Bitmap.Config.ARGB_8888, targetPixels, null);
        int width = (int) Math.ceil(((double) options.outWidth) / ((double) options.inSampleSize));
        int height = (int) Math.ceil(((double) options.outHeight) / ((double) options.inSampleSize));
        Matrix transformationMatrix = BitmapUtils.getExifRotationMatrix(width, height, photoItem.name);
        Bitmap rotatedBitmap = null;
        // Decides whether the output bitmap goes back to the pool or is recycled directly at the
        // end.
        boolean obtainedFromPool = true;
        // rotatedBitmap stays null unless this branch runs, and a null later selects the plain
        // file copy.
        if (transformationMatrix != null || options.inSampleSize > 1) {
            options = createDecodeOptions(originalFileDescriptor, Bitmap.Config.ARGB_8888, targetPixels, pool);
            Bitmap decodedBitmap = BitmapFactory.decodeFileDescriptor(originalFileDescriptor, null, options);
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Decoded bitmap size: " + decodedBitmap.getWidth() + ", " + decodedBitmap.getHeight());
            }
            if (transformationMatrix != null) {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Photo is not oriented correctly, fixing...");
                }
                if (pool != null) {
                    rotatedBitmap = pool.obtain(decodedBitmap.getHeight(), decodedBitmap.getWidth(), true);
                    BitmapUtils.transformBitmap(decodedBitmap, rotatedBitmap, transformationMatrix);
                } else {
                    obtainedFromPool = false;
                    rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), transformationMatrix, false);
                }
                // The decoded source is freed now unless it is the pooled inBitmap, which is
                // handed back after saving.
                if (decodedBitmap != options.inBitmap) {
                    decodedBitmap.recycle();
                }
            } else {
                obtainedFromPool = false;
                // Without rotation the decoded bitmap is the output; if it is the pooled inBitmap,
                // it is returned only once, through options.inBitmap.
                rotatedBitmap = decodedBitmap;
            }
            // From here on, width and height are the real size of the saved bitmap.
            width = rotatedBitmap.getWidth();
            height = rotatedBitmap.getHeight();
        }
        String cacheFilePath = PhotoManager.getInstance().getCacheId(photoItem);
        if (rotatedBitmap != null) {
            if (photoItem instanceof UriImage) {
                if (transformationMatrix != null || options.inSampleSize > 1) {
                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Modifying downloaded photo...");
                    }
                    // For downloaded photos the processed bitmap is written to the cache path and
                    // the source file is deleted afterwards.
                    BitmapUtils.saveBitmapToFile(rotatedBitmap, cacheFilePath, 100);
                    if (!cacheFilePath.equals(photoItem.name)) {
                        new File(photoItem.name).delete();
                    }
                }
            } else {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Copying local photo to common photo dir...");
                }
                BitmapUtils.saveBitmapToFile(rotatedBitmap, cacheFilePath, 100);
            }
            // Skipped when the output is inBitmap, since the next line returns that bitmap to the
            // pool.
            if (rotatedBitmap != options.inBitmap) {
                if (obtainedFromPool) {
                    recycleBitmap(rotatedBitmap, pool);
                } else {
                    rotatedBitmap.recycle();
                }
            }
            recycleBitmap(options.inBitmap, pool);
        } else {
            // No decode was needed, so the source bytes are copied to the cache path unchanged.
            FileUtils.copyFile(new File(photoItem.name), new File(cacheFilePath));
        }
        ImageInfo photoMetadata = PhotoManager.getInstance().getPhotoMeta(photoItem);
        MutablePair anchorPair = photoMetadata != null ? new MutablePair(photoMetadata.targetWidth, photoMetadata.targetHeight) : null;
        // Stored metadata whose anchor is not -1,-1 is kept. Only its size is replaced with the
        // processed size before saving, and face detection is skipped.
        if (anchorPair != null && (anchorPair == null || !((Integer) anchorPair.first == -1 && (Integer) anchorPair.second == -1))) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Apply metadata to photo item");
            }
            photoMetadata.width = width;
            photoMetadata.height = height;
            BitmapPreProcessor.applyMetadata(photoItem, photoMetadata);
            PhotoManager.getInstance().savePhotoMeta(photoItem, photoMetadata);
            return;
        }
        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Need to detect faces in photo in common photo dir");
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(cacheFilePath);
            FileDescriptor targetFileDescriptor = inputStream.getFD();
            // Detection runs on an RGB_565 decode of the cached file, sampled toward about 480000
            // pixels.
            BitmapFactory.Options faceDetectionOptions = createDecodeOptions(targetFileDescriptor, Bitmap.Config.RGB_565, 480000, pool);
            Bitmap targetBitmap = BitmapFactory.decodeFileDescriptor(targetFileDescriptor, null, faceDetectionOptions);
            if (targetBitmap != null) {
                FaceDetector.Face[] faces = new FaceDetector.Face[1];
                int detectedFacesCount = detectFaces(targetBitmap, pool, faces);
                // Recycled unless it is the pooled inBitmap, which the next line returns.
                if (targetBitmap != faceDetectionOptions.inBitmap) {
                    targetBitmap.recycle();
                }
                recycleBitmap(faceDetectionOptions.inBitmap, pool);
                // Stores the full processed size; the sample size lets the anchor be scaled back
                // from detection coordinates.
                BitmapPreProcessor.applyFaceDetection(photoItem, width, height, faces, detectedFacesCount, faceDetectionOptions.inSampleSize);
            } else {
                if (DEBUG) {
                    Crashlytics.log(Log.WARN, "BitmapPreProcessor", "Failed to decode bitmap for face detection!");
                }
                recycleBitmap(faceDetectionOptions.inBitmap, pool);
            }
        } catch (Exception e) {
            if (DEBUG) {
                Logger.logWarning("BitmapPreProcessor", e);
            }
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Loader job that pre-processes one photo; its sampleSize is passed to processPhotoFile as the
     * target pixel count.
     */
    static final class PreProcessTask implements Loader {
        PhotoItem item;
        BitmapPreProcessor processor;
        private BitmapPool pool;
        int sampleSize;

        public PreProcessTask(BitmapPreProcessor preProcessor, PhotoItem photoItem, BitmapPool pool, int sampleSize) {
            this.item = photoItem;
            this.processor = preProcessor;
            this.sampleSize = sampleSize;
            this.pool = pool;
        }

        @Override
        public final Object load(CancelableTask cancelableTask) throws Exception {
            return this.preProcess();
        }

        private Void preProcess() throws Exception {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Photo pre-processing...");
            }
            // Fast path: with a cached file and metadata that has a positive size and an anchor
            // other than -1,-1, the stored metadata is applied and nothing is decoded. Incomplete
            // metadata falls through to full processing.
            if (PhotoManager.getInstance().getCacheFile(this.item) != null && PhotoManager.getInstance().getPhotoMeta(this.item) != null) {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "BitmapPreProcessor", "Photo is already fully pre-processed. Applying metadata...");
                }
                ImageInfo dimensions = PhotoManager.getInstance().getPhotoMeta(this.item);
                boolean metadataFound = dimensions != null && dimensions.width > 0 && dimensions.height > 0 && dimensions.targetWidth != -1 && dimensions.targetHeight != -1;
                if (metadataFound) {
                    applyMetadata(this.item, dimensions);
                    return null;
                }
            }
            String path = this.item.name;
            // An empty path skips processing. Open and decode errors are swallowed, and the stream
            // is closed in every case.
            if (!TextUtils.isEmpty(path)) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(path);
                    processPhotoFile(this.item, inputStream.getFD(), this.sampleSize, this.pool);
                } catch (Exception e) {
                    if (DEBUG) {
                        Logger.logWarning("BitmapPreProcessor", e);
                    }
                } finally {
                    IoUtils.closeQuietly(inputStream);
                }
            }
            return null;
        }
    }
}
