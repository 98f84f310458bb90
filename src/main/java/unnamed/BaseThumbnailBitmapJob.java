/*
 * Extends the base bitmap job so that, when thumbnailKey is set, decoding reuses bitmaps from a
 * packet of a PacketBitmapPool instead of allocating new ones. getReusablePacket finds the packet
 * once and keeps it in reusableEntry. obtainBitmap and getPooledBitmap take a bitmap from the
 * packet and fit it to the requested size, the disk lookup decodes into it, and release hands the
 * packet back. With no thumbnailKey, lookups and allocations fall back to the base class.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;

/**
 * Base class for thumbnail jobs that can decode into bitmaps reused from a thumbnail pool.
 */
public abstract class BaseThumbnailBitmapJob extends BaseBitmapJob {

    private static final boolean debug = DebugConfig.debugEnabled;

    /**
     * A non-empty value turns on packet reuse, turns off the cache flag passed to the disk decode,
     * and tags the PooledBitmap results.
     */
    public String thumbnailKey;
    /**
     * Set by getReusablePacket and read by release and recycleBitmap. It stays null when the pool
     * is not a PacketBitmapPool or has no packet for the key.
     */
    public PacketBitmapPool.BitmapPacket reusableEntry;

    /**
     * Passes a null cacheKey to the base class.
     */
    public BaseThumbnailBitmapJob(PhotoItem photo, ImageRequest job, TaskHost params) {
        super(photo, null, job, params);
    }

    /**
     * Looks the bitmap up in the first disk cache only. Throws if the cache holds the key but decoding fails.
     */
    @Override
    protected BitmapEntry getDiskBitmapForSize(CancelableTask task, int width, int height) throws Exception {

        BitmapEntry result = null;
        long begin = System.currentTimeMillis();

        // Returns null when the first non-null disk cache lacks the key; later caches are never
        // checked.
        if (photo != null && getDiskEntries() != null) {
            BitmapPool provider = getBitmapPool();
            for (BitmapCache cache : getDiskEntries()) {
                if (cache != null) {
                    String cacheKey = photo.formatSizedName(width, height);
                    if (cache.containsKey(cacheKey)) {
                        // getPooledBitmap throws AbortException when the packet has no usable
                        // bitmap, so the decode always has a target bitmap here.
                        if (!TextUtils.isEmpty(thumbnailKey)) {
                            Bitmap bitmap = getPooledBitmap(provider, width, height);
                            result = (((DiskBitmapCache) cache).decodeIntoBitmap(task, cacheKey, bitmap));
                        } else {
                            result = (((DiskBitmapCache) cache).decodeFromPool(//
                                    task,//
                                    photo.formatSizedName(width, height),//
                                    provider,//
                                    TextUtils.isEmpty(thumbnailKey)//
                            ));
                        }

                        long end = System.currentTimeMillis();
                        if (result == null) {
                            throw new AbortException();
                        }
                        if (debug)
                            Log.d("BaseThumbnailBitmapJob", "Bitmap found in disk cache " + cache.getPoolName() + ", photo cacheID = " + cacheKey + ". Lookup time = " + (end - begin));
                        // With a provider, the result is re-wrapped under a key registered with
                        // the provider. With thumbnailKey set, the wrapper also carries that key.
                        if (provider != null) {
                            if (!TextUtils.isEmpty(thumbnailKey)) {
                                return new PacketBitmapPool.PooledBitmap(
                                        CacheKey.createRegisteredUnique(cacheKey, provider),
                                        result.bitmap,
                                        thumbnailKey
                                );
                            }
                            result = new RecyclableBitmapEntry(CacheKey.createRegisteredUnique(cacheKey, provider), result.bitmap);
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    protected BitmapEntry getDiskBitmap(CancelableTask job, int index) throws Exception {
        return super.getDiskBitmap(job, index);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final BitmapEntry obtainBitmap(BitmapPool provider, String cacheId, int width, int height) throws Exception {
        Bitmap bitmap2;
        BitmapEntry result;
        if (!TextUtils.isEmpty(thumbnailKey)) {
            reusableEntry = getReusablePacket();
            bitmap2 = null;
            if (reusableEntry != null) {
                bitmap2 = reusableEntry.takeBitmap();
            }
            // A bitmap that already has the requested size is used directly. For example, a
            // 256x256 bitmap requested at 200x200 is reconfigured in place. If reconfiguring is
            // disabled, or the new size needs more memory than the bitmap owns, it goes back to
            // the packet.
            if (bitmap2 == null || (width == bitmap2.getWidth() && height == bitmap2.getHeight())) {
                //no need to do anything
            } else if (PlatformFeatures.reconfigureDisabled) {
                reusableEntry.addAvailable(bitmap2);
                bitmap2 = null;
            } else {
                try {
                    bitmap2.reconfigure(width, height, bitmap2.getConfig());
                } catch (IllegalArgumentException e) { //new size can't fit into the bitmap's allocated memory
                    reusableEntry.addAvailable(bitmap2);
                    bitmap2 = null;
                }
            }
            if (bitmap2 == null) throw new AbortException();
            bitmap2.setHasAlpha(true);
            CacheKey cache = CacheKey.createRegisteredUnique(cacheId, provider);
            result = new PacketBitmapPool.PooledBitmap(cache, bitmap2, thumbnailKey);
        } else {
            result = super.obtainBitmap(provider, cacheId, width, height);
        }
        return result;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final Bitmap getPooledBitmap(BitmapPool provider, int width, int height) throws Exception {
        Bitmap result;
        if (!TextUtils.isEmpty(thumbnailKey)) {
            reusableEntry = getReusablePacket();
            result = null;
            if (reusableEntry != null) {
                result = reusableEntry.takeBitmap();
            }
            if (result == null || (width == result.getWidth() && height == result.getHeight())) {
                //no need to do anything

            } else if (PlatformFeatures.reconfigureDisabled) {
                reusableEntry.addAvailable(result);
                result = null;

            } else {
                try {
                    result.reconfigure(width, height, result.getConfig());
                } catch (IllegalArgumentException e) { //new size can't fit into the bitmap's allocated memory
                    reusableEntry.addAvailable(result);
                    result = null;
                }
            }
            if (result == null) throw new AbortException();
            result.setHasAlpha(true);
        } else result = super.getPooledBitmap(provider, width, height);

        return result;
    }

    @Override
    final protected boolean isCacheAllowed() {
        return TextUtils.isEmpty(thumbnailKey);
    }

    /**
     * Finds the packet once and keeps it. While the pool holds no packet for the key, each call
     * repeats the lookup.
     */
    public final PacketBitmapPool.BitmapPacket getReusablePacket() {
        if (reusableEntry != null) {
            return reusableEntry;
        }
        BitmapPool provider = getBitmapPool();
        if (provider != null && provider instanceof PacketBitmapPool) {
            reusableEntry = ((PacketBitmapPool) provider).findPacket(thumbnailKey);
        }
        return reusableEntry;
    }

    @Override
    public void release() {
        // Hands the packet back only when one was obtained.
        BitmapPool provider = getBitmapPool();
        if (provider != null) {
            if (provider instanceof PacketBitmapPool) {
                if (reusableEntry != null) {
                    ((PacketBitmapPool) provider).releasePacket(reusableEntry.key, false);
                }
            }
        }
        super.release();
    }

    /**
     * With a non-null thumbnailKey the bitmap goes back to the packet and is dropped if there is
     * none. Otherwise it goes to the pool, or is recycled when there is no pool.
     */
    public final void recycleBitmap(Bitmap bitmap) {
        if (thumbnailKey != null) {
            if (reusableEntry != null) reusableEntry.returnBitmap(bitmap);
        } else {
            BitmapPool provider = getBitmapPool();
            if (provider != null) provider.put(bitmap);
            else bitmap.recycle();
        }
    }
}
