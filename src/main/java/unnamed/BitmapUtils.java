/*
 * Static helpers that decode, size, round, mask, crop, transform, encode and stamp Android
 * bitmaps. Decoding runs a bounds-only pass, derives a power-of-two sample size, then decodes the
 * pixels. The rounding and masking helpers draw a white rounded rectangle and combine it with
 * DST_IN, so only pixels inside it survive. Helpers given a BitmapPool first borrow with
 * obtain(width, height, true) and otherwise allocate ARGB_8888 bitmaps. The EXIF helpers react
 * only to 90 and 270 degree rotations, and their matrix is meant for transformBitmap.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public final class BitmapUtils {
	private static final String TAG = "BitmapUtils";
	/**
	 * Fixed at class initialization; guards the debug logging in this class.
	 */
	private static final boolean enableLog = DebugFlags.enabled;

	/**
	 * Returns 4 for ARGB_8888 and 2 for every other config, null included; used to estimate the
	 * bytes a width x height bitmap needs.
	 */
	public static int bytesPerPixel(Bitmap.Config config) {
		if (config == Config.ARGB_8888) {
			return 4;
		} else if (config == Config.RGB_565) {
			return 2;
		}
		return 2;
	}

	/**
	 * Needs outWidth/outHeight from a bounds-only decode. Doubles the size while both halved
	 * sides, divided by it, still exceed the request. Example: 4000x3000 with a 1000x750 request
	 * gives halves 2000x1500. At size 1 both exceed, so the size becomes 2. At 2, 1000 is not
	 * above 1000, so 2 is returned and the decode is 2000x1500. Images already within the request
	 * get 1.
	 */
	private static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}


	/**
	 * Reads the same file twice: once for bounds only, then with the derived sample size. A null
	 * path or a zero dimension throws IllegalArgumentException. BitmapFactory returns null when
	 * the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String filePath,
			int reqWidth, int reqHeight) {
		if (filePath == null) {
			throw new IllegalArgumentException("Can't decode bitmap with null file path");
		}
		
		if (reqWidth == 0 || reqHeight == 0) {
			throw new IllegalArgumentException("Can't decode bitmap with size 0");
		}
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// inJustDecodeBounds must be cleared first, or this pass would again return no pixels.
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	
	/**
	 * Turns a scale into a sample size from floor(1 / scale). Results at or below 1 give 1,
	 * results up to 8 go through IoUtils.largestPowerOfTwo, and larger ones are rounded down to a
	 * multiple of 8. Example: scale 0.3 gives 3 for largestPowerOfTwo; scale 0.05 gives 20, and 20
	 * / 8 * 8 = 16.
	 */
	public static int computeSampleSize(float scale) {
		int initialSize = (int) Math.floor(1f / scale);
		if (initialSize <= 1)
			return 1;

        return initialSize <= 8
                ? IoUtils.largestPowerOfTwo(initialSize)
                : (initialSize / 8 * 8);
	}
	
	/**
	 * Fills a rounded rectangle of color over the whole bitmap. Outside the corners the bitmap
	 * keeps its earlier content, which is transparent for a fresh allocation. The caller owns the
	 * result.
	 */
	public static Bitmap createRoundedBitmap(int color, int width, int height, float cornerRadius, BitmapPool bitmapPool) {
		Bitmap output = null;
        if (bitmapPool != null) {
            // reuse a BitmapPool Bitmap instead of creating a new one if available
			output = bitmapPool.obtain(width, height, true);
        }
        if (output == null) {
            output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        } else {
			if (enableLog) {
				Log.d(TAG, "Reuse a bitmap in BitmapPool for rounded bitmap");
			}
        }
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		
		Canvas canvas = new Canvas(output);
		RectF rectF = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
		
		return output;
	}
	
	/**
	 * Paints a rounded rectangle with a fixed 10 pixel radius straight onto source and returns
	 * that same, necessarily mutable, instance. width and height size the rectangle, not the
	 * bitmap.
	 */
	public static Bitmap roundCorners(int color, int width, int height, Bitmap source) {
		Bitmap output = source;
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(color);
		
		Canvas canvas = new Canvas(output);
		RectF rectF = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rectF, 10f, 10f, paint);
		
		return output;
	}
	
	/**
	 * First draws an opaque white rounded rectangle (radius 10) into mask. It then draws mask over
	 * image with DST_IN, which keeps image pixels only where mask has alpha. Both bitmaps change
	 * in place.
	 */
	public static void applyMask(Bitmap image, int width, int height, Bitmap mask) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		Canvas canvas = new Canvas(mask);
		RectF rectF = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rectF, 10f, 10f, paint);
		
		paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		canvas = new Canvas(image);
		canvas.drawBitmap(mask, 0f, 0f, paint);
	}

	/**
	 * Scales source into a width x height output and clips it to a rounded rectangle of radius
	 * roundPixels, using the same mask-then-DST_IN steps as applyMask. The output goes to the
	 * caller. The mask is handed back to the pool, or recycled when there is none.
	 */
	@Deprecated
	public static Bitmap roundBitmapWithPool(Bitmap source, int width, int height, float roundPixels, BitmapPool bitmapPool) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		Canvas canvas = null;
		
		// create mask
		Bitmap mask = null;
		
		if (bitmapPool != null) {
			mask = bitmapPool.obtain(width, height, true);
		}
		
		if (mask == null) {
			mask = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		} else {
			if (enableLog) {
				Log.d(TAG, "Reuse a bitmap in BitmapPool for rounded bitmap");
			}
		}
		
		canvas = new Canvas(mask);
		RectF rectF = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);
		
		// create output image
		Bitmap output = null;
		
		if (bitmapPool != null) {
			output = bitmapPool.obtain(width, height, true);
		}
		
		if (output == null) {
			output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		}
		
		canvas = new Canvas(output);
		// The paint has no transfer mode yet, so this is a plain scaled draw; DST_IN is set only
		// for the mask pass.
		canvas.drawBitmap(source, null, new RectF(0, 0, width, height), paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, paint);
		
		if (bitmapPool != null) {
			if (enableLog) {
				Log.d(TAG, "Release mask for rounded bitmap to BitmapPool");
			}
			// release mask bitmap to bitmap pool
			bitmapPool.put(mask);
		} else {
			// no bitmap reuse, release mask bitmap here
			mask.recycle();
		}
		
		return output;
	}
	
	/**
	 * Takes the centered square of side min(width, height) and stretches it over all of output.
	 * Halves are truncated: 101x81 gives centers 50,40, side 81, half 40, and source rect
	 * (10,0,90,80).
	 */
	public static void cropToSquare(Bitmap source, Bitmap output) {
		Rect srcRect;
		int sourceCenterWidth = source.getWidth() / 2;
		int sourceCenterHeight = source.getHeight() / 2;
		int length = Math.min(source.getWidth(), source.getHeight());
		srcRect = new Rect(sourceCenterWidth - (length / 2), sourceCenterHeight
				- (length / 2), sourceCenterWidth + (length / 2),
				sourceCenterHeight + (length / 2));
		RectF dstRectF = new RectF(0, 0, output.getWidth(), output.getHeight());
		
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(source, srcRect, dstRectF, null);
	}
	
	/**
	 * Transform bitmap with matrix. The result is drawn into <code>outBitmap</code>.
	 */
	public static void transformBitmap(Bitmap srcBitmap, Bitmap outBitmap, Matrix matrix) {
		// start to transform
		Canvas tempCanvas = new Canvas();

		// The source bounds are mapped through the matrix, and translating by the negated top-left
		// moves the transformed box to the origin of outBitmap. Example: a 100x50 bitmap rotated
		// 90 degrees about (50,25) maps to (25,-25,75,75), so the shift is (-25,25). outBitmap
		// needs 50x100 here, or the result is clipped.
		final Rect destinationBounds = new Rect(0, 0,
				srcBitmap.getWidth(), srcBitmap.getHeight());
		final RectF destinationBoundsF = new RectF(0, 0,
				srcBitmap.getWidth(), srcBitmap.getHeight());

		RectF mappedBounds = new RectF();
		matrix.mapRect(mappedBounds, destinationBoundsF);

		// set the target bitmap first: from Android 8.0 on, setBitmap resets the canvas matrix
		tempCanvas.setBitmap(outBitmap);

		// translate precedes concat, so it applies after the matrix to each point, shifting the
		// already transformed image.
		tempCanvas.translate(-mappedBounds.left, -mappedBounds.top);
		tempCanvas.concat(matrix);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		tempCanvas.drawBitmap(srcBitmap, destinationBounds, destinationBoundsF,
				paint);

		// release bitmap reference
		tempCanvas.setBitmap(null);
	}
	
	/**
	 * 64 KB is only the initial buffer capacity; the stream grows as needed. Quality is fixed at
	 * 90.
	 */
	public static byte[] toJpegBytes(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
		image.compress(CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
	
	/**
	 * The caller's quality is used only for JPEG; every other format is written at 100.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void compressBitmap(Bitmap source, OutputStream out, CompressFormat format, int quality) {
		switch (format) {
		case JPEG:
			source.compress(format, quality, out);
			break;
		default:
			source.compress(format, 100, out);
			break;
		}
	}
	
	/**
	 * Only opening the file can throw here (FileNotFoundException is an IOException). That error
	 * is printed and the method returns normally; closing runs in finally even when out is still
	 * null.
	 */
	public static void saveBitmapToFile(Bitmap bitmap, String filePath, int quality) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			bitmap.compress(CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(out);
		}
	}
	
	/**
	 * True only for ORIENTATION_ROTATE_90 and ROTATE_270. Every other value, a missing tag and a
	 * read failure give false.
	 */
	public static boolean isExifRotated90(String srcPath) {
		int exifOrientation = 0;
		try {
			ExifInterface ei = new ExifInterface(srcPath);
			exifOrientation = ei.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			return false;
		case ExifInterface.ORIENTATION_ROTATE_90:
			return true;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return false;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return true;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			return false;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			return false;
		}
		return false;
	}
	
	/**
	 * Returns a rotation about the center (width / 2f, height / 2f) for EXIF 90 and 270. It
	 * returns null for any other orientation and on read errors. Example: 400x300 with ROTATE_90
	 * rotates about (200,150).
	 */
	public static Matrix getExifRotationMatrix(int width, int height, String srcPath) {
		int exifOrientation = 0;
		try {
			ExifInterface ei = new ExifInterface(srcPath);
			exifOrientation = ei.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		Matrix matrix = new Matrix();
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			return null;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90, width / 2f, height / 2f);
			return matrix;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return null;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270, width / 2f, height / 2f);
			return matrix;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			return null;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			return null;
		}
		return null;
	}
	
	/**
	 * Null or empty bitmaps are never in bounds; otherwise x must lie in [0, width) and y in [0,
	 * height).
	 */
	public static boolean isInBounds(Bitmap bitmap, int x,
									 int y) {
		if (bitmap == null || bitmap.getWidth() <= 0
				|| bitmap.getHeight() <= 0) {
			return false;
		}

		if (x >= 0 && y >= 0 && x < bitmap.getWidth()
				&& y < bitmap.getHeight()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Applies the smaller axis scale, so the result fits within the max box with its aspect ratio
	 * kept, growing or shrinking. Example: 400x200 into 800x600 gives scales 2 and 3, and 2 yields
	 * 800x400.
	 */
	public static SizeF scaleToFit(int maxWidth, int maxHeight, SizeF size) {
		double scaleWidth = maxWidth / size.width;
		double scaleHeight = maxHeight / size.height;
		double scaleToFit = Math.min(scaleWidth, scaleHeight);
		return new SizeF(size.width * scaleToFit, size.height * scaleToFit);
	}
	
	/**
	 * Repeats sourceBitmap in both directions from the canvas origin across the given rectangle,
	 * drawing in place and returning the same target.
	 */
	public static Bitmap drawTiled(Bitmap targetBitmap, int width, int height, Bitmap sourceBitmap) {
		Canvas canvas = new Canvas(targetBitmap);
		Paint paint = new Paint();
		paint.setShader(new BitmapShader(sourceBitmap, TileMode.REPEAT, TileMode.REPEAT));
		canvas.drawRect(new RectF(0, 0, width, height), paint);
		return targetBitmap;
	}
	
	public static Bitmap applyTransformation(PhotoFilter adjustments, Bitmap source) {
		return FilterHolder.filter.apply(source, adjustments);
	}
	
	/**
	 * The allocation can exceed the current size, which is what lets a pooled bitmap be
	 * reconfigured. Example: 100x100 ARGB_8888 needs 40000 bytes.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasSufficientAllocation(Bitmap bitmap, int width, int height, Bitmap.Config config) {
		// allocationByteCount >= width * height * bytesPerPixel
		int allocationCount = 0;
		allocationCount = bitmap.getAllocationByteCount();
		return allocationCount >= width * height * bytesPerPixel(config);
	}
	
	/**
	 * Stretches all of source onto all of result; the aspect ratio changes when they differ, and
	 * the null paint means no filtering.
	 */
	public static void drawScaled(Bitmap source, Bitmap result) {
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(source,
				new Rect(0, 0, source.getWidth(), source.getHeight()),
				new Rect(0, 0, result.getWidth(), result.getHeight()), null);
	}
	
	/**
	 * Keeps the logo aspect a with width x height = area / 60, so height = sqrt(area / (60a)), and
	 * draws it flush in the bottom-right corner. Example: a 1200x900 bitmap and a 200x100 logo
	 * give height ≈ 94.9 and width ≈ 189.7, so the rect is (1011,806,1200,900). The drawable must
	 * be a BitmapDrawable.
	 */
	public static void drawCornerLogo(Bitmap bitmap, int resourceId) {
		BitmapDrawable drawable = (BitmapDrawable) AppEnvironment.getInstance().context.getResources().getDrawable(resourceId);
		Bitmap logo = drawable.getBitmap();
		
		float logoAspectRatio = (float) logo.getWidth() / logo.getHeight();
		// logo covers about 1/60 of the bitmap area
		double height = Math.sqrt(bitmap.getWidth() * bitmap.getHeight() / (60f * logoAspectRatio));
		double width = logoAspectRatio * height;
		
		Rect rect = new Rect(bitmap.getWidth() - (int) width, bitmap.getHeight() - (int) height, bitmap.getWidth(), bitmap.getHeight());
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()), rect, null);
	}
}
