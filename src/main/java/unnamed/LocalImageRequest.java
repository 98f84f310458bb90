/*
 * Decodes a local photo into a bitmap sized for the request: it consults the caches, otherwise
 * decodes the file into a bitmap borrowed from a pool, undoes EXIF rotation, applies the edit
 * filter, and stores the result in memory and disk caches. getMemBitmap can also serve a request
 * by scaling down another grid size found in the memory cache. The reusedBitmap field follows the
 * current bitmap through these steps so that pool-owned bitmaps go back to the pool rather than
 * being freed.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

public class LocalImageRequest extends BaseBitmapJob
{

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Object load(CancelableTask cancelableTask) throws Exception {
        return decodeBitmap(cancelableTask);
    }
	private static final String t = "LocalImageRequest";

	private static final boolean debugEnabled = DebugConfig.debugEnabled;
	/**
	 * True while the bitmap being produced came from the pool; it decides whether a cancelled
	 * bitmap goes back to the pool and whether the result is wrapped as a RecyclableBitmapEntry.
	 */
	private boolean reusedBitmap = false;

	public LocalImageRequest(LocalPhoto photo, String groupID,  ImageRequest options,
                             TaskHost host) {
		super(photo, groupID, options, host);		
	}

	/**
	 * Asks the pool for a decode target of the size a sampled decode produces: the sample size
	 * comes from the requested-to-original width ratio and both original dimensions are divided by
	 * it, so a sample size of 4 on a 4000x3000 original asks for 1000x750. Returns null without a
	 * pool or with a non-positive size; pooled bitmaps are cleared only for an LruBitmapPool.
	 */
	private Bitmap borrowScaledBitmap(BitmapPool pool, int width, int height) {
		Bitmap result = null;

		if ( (pool != null) && (width > 0) && (height > 0) ) {
			boolean clear = pool instanceof LruBitmapPool;
			int scale = BitmapUtils.computeSampleSize((float) (width / photo.originalSize.width));
			result = pool.obtain((int) Math.ceil(photo.originalSize.width / scale), (int) Math.ceil(photo.originalSize.height / scale), clear);
		}
		return result;
	}

	private boolean cancelIfRequested(CancelableTask cancelableTask, BitmapEntry... cacheEntries) {
		if (cancelableTask.isCancelled()) {
			if (debugEnabled) Log.d(t, "Canceling LocalPhoto job...");
			recycleAll(cacheEntries);
			return true;
		}
		return false;
	}


	/**
	 * Produces the request's bitmap in stages with cancellation checks between them; a cache hit
	 * is returned as is, while a fresh or key-less bitmap is filtered, cached and wrapped before
	 * returning.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BitmapEntry decodeBitmap(CancelableTask cancelableTask) throws Exception
    {
		BitmapEntry regularBitmapEntry;
		int maxPixels = PhotoItem.getMaxPixels();
		BitmapPool pool;
		BitmapEntry adjustedBitmapEntry = null;
		Bitmap resultBitmap = null;
		Bitmap decodedBitmap = null;
		ImageRequest config = buildOptions(options.width, options.height, photo.originalSize);
		ImageInfoCache cache = AppEnvironment.getInstance().cacheProvider.getImageInfoCache();
		// A known original size is recorded in the image info cache; otherwise only the file's
		// dimensions are read, stored on the photo, recorded, and the options rebuilt from them.
		if(photo.originalSize != null) {
			if(cache != null) {
				cache.putImageInfo(photo, new BitmapCache.PoolEntry(-1, photo.originalSize));
			}
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			DecodeUtils.readDimensions(cancelableTask, ((LocalPhoto) photo).getDisplayPath(), options);
			photo.setOriginalSize(new SizeF(options.outWidth, options.outHeight));
			if(cache != null) {
				cache.putImageInfo(photo, new BitmapCache.PoolEntry(-1, photo.originalSize));
			}
			config = buildOptions(this.options.width, this.options.height, photo.originalSize);
		}
		reusedBitmap = false;

		regularBitmapEntry = loadBitmap(cancelableTask, config);
		if (cancelIfRequested(cancelableTask, regularBitmapEntry)) {
			return null;
		}
		// Such an entry skips the file decode but still passes through the filter and caching
		// steps below, as if freshly decoded.
		if ( (regularBitmapEntry != null) && (regularBitmapEntry.cacheKey == null) ) {
			//a bitmap without a cache key is used directly
			decodedBitmap = regularBitmapEntry.bitmap;
			regularBitmapEntry = null;
		}
		if (regularBitmapEntry != null) {
			if (debugEnabled) Log.d(t, "LocalPhoto bitmap found in cache: " + describeCacheId(config));
		} else {
			// With an edit filter set, the filtered key missed, so the unfiltered bitmap for the
			// same size index is looked up to be filtered instead of decoding the file.
			if ( (photo.getEditState() != null) && !TextUtils.isEmpty(photo.getEditState().filterName)) {
				//find non-filtered bitmap in cache
				adjustedBitmapEntry = findInMemCache(config.sizeIndex);
				if ( (adjustedBitmapEntry != null) && debugEnabled) {
					Log.d(t, "Unfiltered LocalPhoto bitmap found in cache: " + photo.getTagForIndex(config.sizeIndex));
				}
			}
			if (cancelIfRequested(cancelableTask, adjustedBitmapEntry)) {
				return null;
			}
			pool = getBitmapPool();
			// The file is decoded only when neither an unfiltered cached bitmap nor a key-less
			// loaded bitmap is at hand.
			if ( (adjustedBitmapEntry == null) && (decodedBitmap == null) ) {
				String realFile = ((LocalPhoto) photo).getDisplayPath();
				boolean isRotated = BitmapUtils.isExifRotated90(realFile);
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// For files with a 90-degree EXIF rotation the borrowed target uses swapped width
				// and height, since pixels are decoded in stored orientation and turned
				// afterwards.
				options.inBitmap = isRotated ? borrowScaledBitmap(pool, config.height, config.width) : borrowScaledBitmap(pool, config.width, config.height);
				if ( (cancelableTask != null) && (cancelableTask instanceof DataSource)) {
					options.inTempStorage = ((DataSource) cancelableTask).getBytes();
                }
				decodedBitmap = DecodeUtils.decodeFile(cancelableTask, realFile, options, config, maxPixels);

				// If the decoder returned a bitmap other than the borrowed one, the borrowed
				// bitmap went unused and is handed back to the pool.
				if (options.inBitmap != null) {
					if(options.inBitmap == decodedBitmap) {
						if(debugEnabled) {
							Log.d(t, "Reuse a bitmap in BitmapPool. Bitmap size = " + decodedBitmap.getWidth() + ", " + decodedBitmap.getHeight());
						}
						reusedBitmap = true;
					} else {
						if(debugEnabled) {
							Log.w(t, "Could not use a bitmap in BitmapPool or the decoded bitmap has been transformed");
						}
						pool.put(options.inBitmap);
						reusedBitmap = false;
					}
				} else {
					reusedBitmap = false;
				}
				// Stores the size index and target size chosen for this decode on the request, and
				// overwrites the photo's original size with the target size.
				this.options.sizeIndex = config.sizeIndex;
				this.options.targetSize = config.targetSize;
				photo.setOriginalSize(config.targetSize);

				if (decodedBitmap != null) {
	                // Saves whether the decoded bitmap belongs to the pool before the rotation
	                // step reassigns reusedBitmap for the rotated copy.
	                boolean wasReused = reusedBitmap;
					Matrix out = BitmapUtils.getExifRotationMatrix(decodedBitmap.getWidth(), decodedBitmap.getHeight(), realFile);

					if (out != null) {
						if(debugEnabled) {
							Log.d(t, "Photo is not oriented correctly, fixing...");
						}
						if(pool != null) {
							// The rotated copy gets height and width swapped and is drawn through
							// the EXIF matrix; without a pool, createBitmap builds it from the
							// same matrix.
							resultBitmap = pool.obtain(decodedBitmap.getHeight(), decodedBitmap.getWidth(), true);
                            BitmapUtils.transformBitmap(decodedBitmap, resultBitmap, out);
							reusedBitmap = true;
						} else {
							resultBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), out, false);
							reusedBitmap = false;
						}
						// The unrotated source returns to the pool when it was borrowed, and is
						// recycled otherwise.
						if(wasReused) {
							if(pool != null) {
								pool.put(decodedBitmap);
							}
							decodedBitmap = resultBitmap;
						} else {
							decodedBitmap.recycle();
							decodedBitmap = resultBitmap;
						}
					}
				}

				if (decodedBitmap == null) {
					if (debugEnabled) {
						Log.e(t, "Decode original bitmap failed: " + realFile);
					}
					options.inBitmap = null;
					return null;
				}
				cache = AppEnvironment.getInstance().cacheProvider.getImageInfoCache();
				if(cache != null) {
					cache.putImageInfo(photo, new BitmapCache.PoolEntry(-1, this.options.targetSize));
				}
			}

			// On cancel, the pool is passed along with the decoded bitmap only when the bitmap was
			// borrowed from it.
			if (cancelIfRequested(cancelableTask, adjustedBitmapEntry)) {
				BitmapPreProcessor.recycleBitmap(decodedBitmap, reusedBitmap ? pool : null);
				return null;
			}
			// The filter yields a new bitmap from the cached unfiltered bitmap or the decoded one;
			// the source is released and reusedBitmap cleared, as the filtered bitmap is not from
			// the pool.
			if ( (photo.getEditState() != null) && !TextUtils.isEmpty(photo.getEditState().filterName)) {
				Bitmap filtered = BitmapUtils.applyTransformation(photo.getEditState(), (adjustedBitmapEntry != null ? adjustedBitmapEntry.bitmap : decodedBitmap) );
				//recycle decoded bitmap, if present
				if (adjustedBitmapEntry == null) {
					decodedBitmap.recycle();
				} else {
					recycleAll(adjustedBitmapEntry);
					adjustedBitmapEntry = null;
				}

				reusedBitmap = false;
				decodedBitmap = filtered;
			}

			if (cancelIfRequested(cancelableTask, adjustedBitmapEntry)) {
				BitmapPreProcessor.recycleBitmap(decodedBitmap, reusedBitmap ? pool : null);
				return null;
			}
			// When the memory cache does not take the bitmap it is still wrapped: a pool-borrowed
			// bitmap gets a unique key registered with the pool, any other a null key.
			regularBitmapEntry = putBitmap(photo, config, decodedBitmap);
			if (regularBitmapEntry != null)  {
				if (debugEnabled) Log.d(t, "Put LocalPhoto bitmap to mem cache: " + describeCacheId(config));
			} else {
				if (reusedBitmap) {
					regularBitmapEntry = new RecyclableBitmapEntry(CacheKey.createRegisteredUnique(describeCacheId(config), pool), decodedBitmap);
				} else {
					regularBitmapEntry = new BitmapEntry(null,  decodedBitmap);
				}
			}
			if ( writeDiskBitmap(photo, config, decodedBitmap) && debugEnabled) {
                Log.d(t, "Put LocalPhoto bitmap to disk cache: " + describeCacheId(config));
            }
		}
		return regularBitmapEntry;
	}

	/**
	 * Walks the memory caches in order; an exact hit sets foundInMemCache and is returned.
	 * Otherwise the grid is built from the original size and indexes from the requested one upward
	 * are tried; the first hit is drawn scaled to the requested index's grid size, into a pool
	 * bitmap when available or a new scaled bitmap otherwise. Only a cache with no hit lets the
	 * next one be searched.
	 */
	@Override
	protected final BitmapEntry getMemBitmap(int cacheParams) {
		BitmapPool pool = getBitmapPool();
		Bitmap out = null;
		SizeF targetSize = null;
		BitmapEntry in;
		if( (photo == null) || (getMemEntries() == null) ) {
			return null;
		}
		for(BitmapCache cache : getMemEntries()) {
			if(cache == null) {
				continue;
			}
			in = cache.get(photo.formatName(cacheParams));

			if(in != null) {
				if(debugEnabled) {
					Log.d(t, "Bitmap found in mem cache " + cache.getPoolName() + ", photo cacheID = " + photo.formatName(cacheParams));
				}
				foundInMemCache = true;
				return in;
			}
			photo.buildGrid(photo.originalSize);
			for(int i = cacheParams; i < photo.getGridCount(); ++i) {
				in = cache.get(photo.formatName(i));
				if(in != null) {
					if(debugEnabled) {
						Log.d(t, "Bitmap with higher cache type found in mem cache " + cache.getPoolName() + ", photo cacheID = " + photo.formatName(i));
					}

					targetSize = photo.getGridSizeAt(cacheParams, photo.originalSize);
					out = borrowScaledBitmap(pool, (int) targetSize.width, (int) targetSize.height);
					if(out != null) {
						reusedBitmap = true;
						BitmapUtils.drawScaled(in.bitmap, out);
					} else {
						out = Bitmap.createScaledBitmap(in.bitmap, (int) targetSize.width, (int) targetSize.height, false);
					}
					return reusedBitmap ? new RecyclableBitmapEntry(CacheKey.createRegisteredUnique(photo.formatName(cacheParams), pool), out) : new BitmapEntry(null, out);
				}
			}
		}
		return null;
	}

    /**
     * Uses the tag-based key for the size index and consults only the first non-null memory cache,
     * returning its result even when null.
     */
    private BitmapEntry findInMemCache(int cacheParams) {
		if( (photo == null) || (getMemEntries() == null) ) {
			return null;
		}
		for(BitmapCache cache : getMemEntries()) {
			if(cache == null || photo == null) {
				continue;
            }
            return cache.get(photo.getTagForIndex(cacheParams));
		}
		return null;
	}

	@Override
	protected final int getSizeMode() {
		return 1;
	}

	@Override
	protected final CacheLayers getLoader() {
		// Both the loader and the pool come from params and are null when params is not set.
		return params != null ? params.getFallback() : null;
	}

	@Override
	protected final BitmapPool getBitmapPool() {
		return params != null ? params.getDecoder() : null;
	}
}
