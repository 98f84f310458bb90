/*
 * Decodes image files into bitmaps with BitmapFactory, picking a downsample factor from the
 * requested size and reusing a pooled inBitmap where the platform allows. decodeFile opens the
 * file and passes its descriptor to decodeDescriptor. That method reads the bounds, writes the
 * EXIF-aware target size and chosen size index back into the ImageRequest, then decodes. If the
 * pooled bitmap is rejected with an IllegalArgumentException, decodeFile retries once without it.
 * Each decode registers an OptionsCanceller with the task, so cancelling aborts the BitmapFactory
 * call in progress.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.List;

public final class DecodeUtils {
    private static final String TAG = "DecodeUtils";
    private static final boolean debugLogging = DebugFlags.enabled;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void enableMutable(BitmapFactory.Options options) {
        // inMutable only exists from Honeycomb; a bitmap must be mutable to serve later as an
        // inBitmap.
        if (PlatformFeatures.atLeastHoneycomb) {
            options.inMutable = true;
        }
    }


    /**
     * Fills outWidth and outHeight without decoding pixels. Any exception is swallowed, leaving
     * the out fields as the failed step left them.
     */
    public static void readDimensions(final CancelableTask canceler,
                                      final String filePath, final BitmapFactory.Options options) {
        // first read only the dimensions and try to apply EXIF rotation
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            final FileDescriptor fd = fis.getFD();
            IoUtils.checkState(true);
            options.inJustDecodeBounds = true;
            canceler.setListener(new OptionsCanceller(options));
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            // Any non-null matrix swaps the sides: a 4000x3000 file reports 3000x4000.
            final Matrix exif = BitmapUtils.getExifRotationMatrix(options.outWidth, options.outHeight, filePath);
            if (exif != null) {
                final int tmpWidth = options.outWidth;
                options.outWidth = options.outHeight;
                options.outHeight = tmpWidth;
            }
            // Cleared so the same options can drive the full decode afterwards.
            options.inJustDecodeBounds = false;

        } catch (final Exception e) {
            if (debugLogging) {
                Log.w(TAG, e);
            }
        } finally {
            IoUtils.closeQuietly(fis);
        }

    }

    /**
     * Returns the decoded bitmap, or null on failure. An exception other than
     * IllegalArgumentException ends the attempt at once.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Bitmap decodeFile(final CancelableTask canceler,
                                    final String filePath, final BitmapFactory.Options options,
                                    ImageRequest requestParam, final int sizeCount){
        FileInputStream fis = null;
        boolean shouldRetry;
        Bitmap bm;

        try {
            fis = new FileInputStream(filePath);
            bm = decodeDescriptor(canceler, filePath, fis.getFD(), options, requestParam, sizeCount);
            return bm;
        }  catch (final IllegalArgumentException e) {
            // Decoding into the pooled inBitmap failed; retry without it.
            if (debugLogging) {
                Log.w(TAG, "Could not decode with inBitmap options, re-trying without inBitmap.");
            }
            shouldRetry = true;
        } catch (final Exception e) {
            if (debugLogging) {
                Log.w(TAG, e);
            }
            shouldRetry = false;
        } finally {
            // The first stream is closed before the retry, which opens a fresh stream.
            IoUtils.closeQuietly(fis);
        }

        if (!shouldRetry) {
            return null;
        }

        // Saved and restored in finally, so after the fallback decode, whether it succeeds or not,
        // the caller's options still reference the pooled bitmap.
        final Bitmap inBitmap = options.inBitmap;
        options.inBitmap = null;
        try {
            fis = new FileInputStream(filePath);
            bm = decodeDescriptor(canceler, filePath, fis.getFD(), options, requestParam, sizeCount);
            return bm;
        } catch (final Exception e) {
            if (debugLogging) {
                Log.w(TAG, e);
            }
            return null;
        } finally {
            options.inBitmap = inBitmap;
            IoUtils.closeQuietly(fis);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Bitmap decodeDescriptor(final CancelableTask canceler,
                                           final String filePath, final FileDescriptor fd,
                                           final BitmapFactory.Options options, ImageRequest requestParam,
                                           int sizeCount) {
        // A null options argument gets a fresh instance, so the listener and bounds pass always
        // have an object to act on.
        final BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        canceler.setListener(new OptionsCanceller(opts));
        // inBitmap is held aside during the bounds pass and reattached only once the sample size
        // is known, because the pre-KitKat rule below depends on it.
        final Bitmap inBitmap = opts.inBitmap;
        opts.inBitmap = null;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, opts);

        // A cancellation during the bounds pass stops before any pixels are decoded.
        if (canceler.isCancelled()) {
            return null;
        }

        int originalWidth = opts.outWidth;
        int originalHeight = opts.outHeight;
        boolean isRotated90 = BitmapUtils.isExifRotated90(filePath);

        // targetSize is stored in display orientation: a 4000x3000 file rotated by EXIF is
        // recorded as 3000x4000.
        if (!isRotated90) {
            requestParam.targetSize = new SizeF(originalWidth, originalHeight);
        } else {
            requestParam.targetSize = new SizeF(originalHeight, originalWidth);
        }

        double requestWidth, requestHeight;
        // The request is swapped into file orientation instead, matching the size list built from
        // the raw dimensions. A 300x400 request on a rotated file becomes 400 wide and 300 high.
        if (!isRotated90) {
            requestWidth = (double) requestParam.width;
        } else {
            requestWidth = (double) requestParam.height;
        }

        if (!isRotated90) {
            requestHeight= (double) requestParam.height;
        } else {
            requestHeight = (double) requestParam.width;
        }

        // The width of the fitting candidate over the original width gives the scale. A chosen
        // width of 1000 on a 4000-wide file gives 0.25, which computeSampleSize turns into
        // inSampleSize. The candidate's index is reported back through sizeIndex.
        List< SizeF > sizeList = SizeUtils.buildSizeList(originalWidth, originalHeight, sizeCount);
        int fittingIndex = SizeUtils.findFittingIndex(requestWidth, requestHeight, sizeList);
        double zoom = SizeUtils.getItemAt(fittingIndex, sizeList).width;
        requestParam.sizeIndex = fittingIndex;
        final double scale = zoom / originalWidth;
        opts.inSampleSize = BitmapUtils.computeSampleSize((float) scale);
        opts.inJustDecodeBounds = false;
        // Reuse the task's buffer as decode temp storage
        if (canceler instanceof DataSource) {
            opts.inTempStorage = ((DataSource) canceler).getBytes();
        }

        // From KitKat on, any pooled bitmap is offered to the decoder. Earlier releases only
        // accept one exactly the size of the output, so there it is used only with inSampleSize 1
        // and matching dimensions.
        if (PlatformFeatures.atLeastKitKat) {
            opts.inBitmap = inBitmap;//Using when the API >= Kitkat
        } else if (opts.inSampleSize == 1 &&
                inBitmap != null &&
                inBitmap.getWidth() == originalWidth &&
                inBitmap.getHeight() == originalHeight) {
            //Using when the API < Kitkat
            opts.inBitmap = inBitmap;
        }  else if (debugLogging){
            Log.i(TAG, "OS before Kitkat, cannot use an unequal-sized pooled bitmap");
        }
        //This only support new method in Android 3.0 +
        enableMutable(opts);
        final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);

        // Report whether the decode reused inBitmap
        if (opts.inBitmap != null) {
            // A result that is not the same object means BitmapFactory allocated a new bitmap
            // instead of filling the pooled one.
            if (opts.inBitmap != bitmap) {
                if (debugLogging) {
                    Log.w(TAG, "Could not use a bitmap in BitmapPool with size "
                            + opts.inBitmap.getWidth() + ", " + opts.inBitmap.getHeight() + ". A new bitmap decoded instead.");
                }
            } else if (debugLogging) {
                Log.d(TAG, "Reuse a bitmap in BitmapPool. Bitmap size = "
                        + bitmap.getWidth() + ", " + bitmap.getHeight());
            }
        }

        if (bitmap == null) {
              return  null;
        }
        return  bitmap;

    }

    /**
     * Passes a task's cancellation on to BitmapFactory by calling requestCancelDecode on the
     * options the decode is using.
     */
    static final class OptionsCanceller implements CancelListener {
        BitmapFactory.Options options;

        public OptionsCanceller(final BitmapFactory.Options options) {
            this.options = options;
        }

        @Override
        public final void onCancelled() {
            options.requestCancelDecode();
        }
    }
}
