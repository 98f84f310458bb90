/*
 * Finds, creates and stores bitmaps for one photo across memory and disk cache layers, as the
 * shared base for bitmap jobs. loadBitmap reads by probing an unsized 0x0 key first, then memory,
 * then disk. putBitmap stores to memory and writeDiskBitmap to disk, and promoteToMemCache copies
 * a disk result into memory unless it came from memory. isFixedSize decides whether keys come from
 * the request's width and height or from its grid size index, so reads and writes for one request
 * use the same key form.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply getBitmapPool and may override getLoader, getSizeMode, isCacheAllowed and
 * the disk lookups. The final methods fix the order in which caches are read and written.
 */
public abstract class BaseBitmapJob implements BitmapJob {
    /**
     * Copied once when the class initializes, so later changes to DebugConfig.debugEnabled do not
     * switch logging on or off.
     */
    private static final boolean DEBUG = DebugConfig.debugEnabled;

    /**
     * Within this class it is read only by getTag, so each job's log lines carry its own number.
     */
    protected int taskId;

    @Override
    public final void setTaskId(int id) {
        this.taskId = id;
    }

    /**
     * Every cache key is built from this photo, and the lookup and put helpers return null or
     * false when it is null.
     */
    public PhotoItem photo;
    /**
     * Its quality picks fixed-size or indexed keys; buildOptions writes targetSize and sizeIndex
     * back into it.
     */
    public ImageRequest options;
    public TaskHost params;
    /**
     * Set by memory lookups, so promoteToMemCache skips storing a bitmap that already came
     * from memory. setPhoto resets it.
     */
    public boolean foundInMemCache;
    public Paint paint;
    /**
     * Both are set only by startTiming and finishTiming and are used only for the logged render
     * duration.
     */
    protected long renderStartTime;
    protected long renderEndTime;

    /**
     * When set, it becomes the only memory cache for both reads and writes and hides the loader's
     * memory and thumbnail caches.
     */
    protected MemoryBitmapCache memCache;

    /**
     * Trims every disk read and disk write cache up front. getLoader is overridable, so a subclass
     * override runs here before that subclass's own field initializers and constructor body.
     */
    public BaseBitmapJob(PhotoItem image, String cacheKey, ImageRequest options, TaskHost params) {
        this.photo = image;
        this.cacheKey = cacheKey;
        this.options = options;
        this.params = params;
        this.foundInMemCache = false;
        if (getDiskEntries() != null) {
            for (BitmapCache pool : getDiskEntries()) {
                if (null != pool) pool.trimMemory();
            }
        }
        if (getDiskWriteEntries() != null) {
            for (BitmapCache pool : getDiskWriteEntries()) {
                if (null != pool) pool.trimMemory();
            }
        }
    }

    @Override
    public final void setMemCache(MemoryBitmapCache memCache) {
        this.memCache = memCache;
    }

    public String cacheKey;

    @Override
    public final BitmapCache getFirstMemEntry() {
        // Returns null both when there are no caches and when the list is empty; with memCache
        // set, this is always memCache.
        return (getMemEntries() != null && getMemEntries().size() > 0) ? getMemEntries().get(0) : null;
    }

    public void setPhoto(PhotoItem image) {
        this.photo = image;
        this.foundInMemCache = false;
    }

    /**
     * Only checks that a key exists in memory or on disk, without decoding anything. The key is
     * built from this job's photo, not from the request. For a fixed-size request of 300x200 it
     * checks formatSizedName(300, 200); otherwise it checks formatName(sizeIndex).
     */
    final public boolean hasCachedBitmap(ImageRequest job) {
        if (photo == null) {
            return false;
        }
        int width = job.width;
        int height = job.height;
        int size = job.sizeIndex;
        if (isFixedSize()) {
            if (getMemEntries() != null) {
                for (BitmapCache cache : getMemEntries()) {
                    //check cache exist and file related to photo exist in cache
                    if (cache != null && cache.containsKey(photo.formatSizedName(width, height))) {
                        return true;
                    }
                }
            }
            if (getDiskEntries() != null) {
                for (BitmapCache cache : getDiskEntries()) {
                    if (cache != null && cache.containsKey(photo.formatSizedName(width, height))) {
                        return true;
                    }
                }
            }
        } else {
            if (getMemEntries() != null) {
                for (BitmapCache cache : getMemEntries()) {
                    if (cache != null && cache.containsKey(photo.formatName(size))) {
                        return true;
                    }
                }
            }
            if (getDiskEntries() != null) {
                for (BitmapCache cache : getDiskEntries()) {
                    if (cache != null && cache.containsKey(photo.formatName(size))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Call before finishTiming, because the logged duration is renderEndTime minus
     * renderStartTime.
     */
    public final void startTiming() {
        this.renderStartTime = System.currentTimeMillis();
        if (DEBUG) Log.d(getTag(), String.format("Start rendering %s----------------------------.", getPhotoClassName()));
    }

    public final void finishTiming() {
        this.renderEndTime = System.currentTimeMillis();
        if (DEBUG) Log.d(getTag(), String.format("Finish rendering %s. Rendering time: %d", getPhotoClassName(), renderEndTime - renderStartTime));
    }

    /**
     * Returns the memory-cache entry when putBitmap stored one. Otherwise it returns the passed
     * entry unchanged, for example when every writable cache already holds the key.
     */
    public final BitmapEntry putToMemCache(ImageRequest job, Bitmap bitmap, BitmapEntry entry) {
        BitmapEntry memEntry = putBitmap(this.photo, job, bitmap);
        if (memEntry != null) {
            if (DEBUG) Log.d(getTag(), String.format("Put %s bitmap to mem cache: %s", getPhotoClassName(),
                    describeCacheId(job)));
            entry = memEntry;
        }
        return entry;
    }

    /**
     * Includes taskId, so setTaskId should run before any logging for the tag to identify the
     * task.
     */
    protected String getTag() {
        return "Task#" + this.taskId + "_" + "BaseBitmapJob";
    }

    protected String getPhotoClassName() {
        return photo.getClass().getSimpleName();
    }

    /**
     * Tries the pool first and wraps a reused bitmap in a RecyclableBitmapEntry whose key is
     * registered with the provider. With no pool, or no bitmap from it, it allocates a new
     * ARGB_8888 bitmap wrapped with a null key, so the pool has no record of it.
     */
    public BitmapEntry obtainBitmap(BitmapPool provider, String key, int width, int height) throws Exception {
        BitmapEntry result = null;
        Bitmap bitmap = null;
        if (provider != null) {
            bitmap = provider.obtain(width, height, true);
            if (bitmap != null) {
                result = wrapBitmap(provider, bitmap, key);
                if (DEBUG) Log.d(getTag(), String.format("Reuse a bitmap in BitmapPool for %s. Bitmap size = (%d, %d)", getPhotoClassName(),
                        width, height));
            }
        }

        if (bitmap == null) {
            if (DEBUG) Log.d(getTag(), String.format("Not reuse a bitmap in BitmapPool for %s. Create a new one. Bitmap size = (%d, %d)",
                    getPhotoClassName(), width, height));
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result = new BitmapEntry(null, bitmap);
        }

        if (DEBUG) Log.d(getTag(), "True bitmap size: " + width + " " + height);
        return result;
    }

    /**
     * Returns null when there is no pool or the pool has no bitmap to give.
     */
    protected Bitmap getPooledBitmap(BitmapPool provider, int width, int height) throws Exception {
        Bitmap bitmap = null;
        if (provider != null) {
            bitmap = provider.obtain(width, height, true);
        }
        return bitmap;
    }

    /**
     * Registers the unique key with the provider through addEntry, so the provider knows about the
     * returned entry.
     */
    public static RecyclableBitmapEntry wrapBitmap(BitmapPool provider, Bitmap bitmap, String key) {
        CacheKey cache = CacheKey.createRegisteredUnique(key, provider);
        RecyclableBitmapEntry result = new RecyclableBitmapEntry(cache, bitmap);
        provider.addEntry(cache);
        return result;
    }

    protected abstract BitmapPool getBitmapPool();

    protected CacheLayers getLoader() {
        return null;
    }

    /**
     * Builds a new one-element list on each call when memCache is set. Otherwise it returns the
     * loader's memory caches, or null when there is neither.
     */
    public final List<BitmapCache> getMemEntries() {
        if (memCache != null) {
            List<BitmapCache> entries = new ArrayList<BitmapCache>();
            entries.add(this.memCache);
            return entries;
        } else if (getLoader() != null) {
            return getLoader().getMemoryCaches();
        } else {
            return null;
        }
    }

    /**
     * Same as getMemEntries except that, without memCache, writes go to the loader's thumbnail
     * caches rather than its memory caches.
     */
    protected final List<BitmapCache> getWritableEntries() {
        if (memCache != null) {
            List<BitmapCache> entries = new ArrayList<BitmapCache>();
            entries.add(this.memCache);
            return entries;
        } else if (getLoader() != null) {
            return getLoader().getThumbnailCaches();
        } else {
            return null;
        }
    }

    /**
     * Disk caches come only from the loader, so with the default getLoader this returns null and
     * all disk lookups return null.
     */
    public final List<BitmapCache> getDiskEntries() {
        if (getLoader() != null) {
            return getLoader().getDiskCaches();
        } else {
            return null;
        }

    }

    /**
     * Disk writes go to the loader's fallback caches, which may be a different list from the disk
     * read caches.
     */
    protected final List<BitmapCache> getDiskWriteEntries() {
        if (getLoader() != null) {
            return getLoader().getFallbackCaches();
        }
        return null;
    }

    /**
     * Quality 2 or 3 means fixed size, and quality 1 means indexed. For quality 0 the job's size
     * mode decides, so with the default getSizeMode of 2 a quality-0 request uses width and height
     * keys.
     */
    private boolean isFixedSize() {
        // quality 0 defers to the job's own size mode
        if (options.quality == 0) {
            return getSizeMode() == 2
                    || getSizeMode() == 3;
        } else {
            return options.quality == 2
                    || options.quality == 3;
        }
    }

    /**
     * The default of 2 makes quality-0 requests fixed-size. buildOptions treats a size mode of 1
     * like quality 1 when it sizes the job from the grid.
     */
    protected int getSizeMode() {
        return 2;
    }

    /**
     * Produces the same key that lookups and writes use for this request, so logged IDs match the
     * cache entries.
     */
    final public String describeCacheId(ImageRequest job) {
        int index = (job).sizeIndex;
        if (isFixedSize()) {
            return photo.formatSizedName(job.width, job.height);
        } else {
            return photo.formatName(index);
        }
    }

    /**
     * Order of lookups: unsized 0x0 key, then memory, then disk, with each step skipped once a
     * result is found. A memory hit sets foundInMemCache. Throws whatever the disk decode throws.
     */
    public final BitmapEntry loadBitmap(CancelableTask task, ImageRequest job) throws Exception {
        BitmapEntry result = null;
        int width = job.width;
        int height = job.height;
        int index = job.sizeIndex;
        ensureCacheId(this.photo);
        // An indexed request with sizeIndex -1 is resolved from the photo's original size, and the
        // result is written back into the request. Later puts and writes with the same request
        // then use the resolved index.
        if (!isFixedSize() && index == -1) {
            index = photo.findGridIndex(width, height, this.photo.originalSize);
            job.sizeIndex = index;
        }
        // Only caches that report isEmpty() are probed with the 0x0 key, and the first hit stops
        // the search.
        if (photo != null && getMemEntries() != null) {
            for (BitmapCache cache : getMemEntries()) {
                if (cache != null && cache.isEmpty()) {
                    result = cache.get(photo.formatSizedName(0, 0));

                    if (result != null) {
                        if (DEBUG)
                            Log.d("BaseBitmapJob", "Bitmap with size " + result.bitmap.getWidth() + "x" + result.bitmap.getHeight() + " found in mem cache " + cache.getPoolName()
                                    + ", photo cacheID = " + photo.formatSizedName(0, 0));
                        this.foundInMemCache = true;
                        break;
                    }
                }
            }
        }
        // Fixed-size requests look up by width and height, and others by grid index. Disk is
        // consulted only on a memory miss.
        if (result == null) {
            if (isFixedSize()) {
                result = getMemBitmapForSize(width, height);
                if (result == null) {
                    result = getDiskBitmapForSize(task, width, height);
                }
            } else {
                result = getMemBitmap(index);
                if (result == null) {
                    result = getDiskBitmap(task, index);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first hit across the memory caches in list order and marks the job as served
     * from memory.
     */
    protected BitmapEntry getMemBitmap(int index) {
        if (photo != null && getMemEntries() != null) {
            BitmapEntry result;
            for (BitmapCache cache : getMemEntries()) {
                if (null != cache) {
                    result = cache.get(photo.formatName(index));

                    if (result != null) {
                        if (DEBUG)
                            Log.d("BaseBitmapJob", "Bitmap with size " + result.bitmap.getWidth() + "x" + result.bitmap.getHeight() + " found in mem cache " + cache.getPoolName()
                                    + ", photo cacheID = " + photo.formatName(index));
                        this.foundInMemCache = true;
                        return result;
                    }
                }
            }
        }
        return null;
    }

    private BitmapEntry getMemBitmapForSize(int width, int height) {
        if (photo != null && getMemEntries() != null) {
            BitmapEntry result;

            for (BitmapCache cache : getMemEntries()) {
                if (null != cache) {
                    result = cache.get(photo.formatSizedName(width, height));

                    if (result != null) {
                        if (DEBUG)
                            Log.d("BaseBitmapJob", "Bitmap with size " + result.bitmap.getWidth() + "x" + result.bitmap.getHeight() + " found in mem cache " + cache.getPoolName()
                                    + ", photo cacheID = " + photo.formatSizedName(width, height));
                        this.foundInMemCache = true;
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the photo's cached image info through the app-wide environment. Returns null when no
     * image info cache is available.
     */
    public BitmapCache.PoolEntry getPhotoCacheKey(PhotoItem image) {
        ImageInfoCache imageInfoCache = AppEnvironment.getInstance().cacheProvider.getImageInfoCache();
        if (imageInfoCache != null) {
            return imageInfoCache.getImageInfo(image);
        } else {
            return null;
        }
    }

    /**
     * Does nothing once originalSize is known. When no info is found it sets the size to null, so
     * the next call looks it up again.
     */
    protected void ensureCacheId(PhotoItem image) {
        if (image.originalSize == null) {
            BitmapCache.PoolEntry key = getPhotoCacheKey(image);
            image.setOriginalSize(key != null ? key.dimensions : null);
        }

    }

    /**
     * Passed as the last argument of decodeFromPool in both disk lookups; subclasses can override
     * it.
     */
    protected boolean isCacheAllowed() {
        return true;
    }

    /**
     * Only the first non-null disk cache is consulted, and its result is returned even when null.
     * The cast means every disk cache must be a DiskBitmapCache.
     */
    protected BitmapEntry getDiskBitmap(CancelableTask task, int index) throws Exception {
        long begin = System.currentTimeMillis();
        BitmapEntry result;
        if (photo != null && getDiskEntries() != null) {
            BitmapPool provider = getBitmapPool();
            for (BitmapCache cache : getDiskEntries()) {
                if (cache != null) {
                    result = ((DiskBitmapCache) cache).decodeFromPool(//
                            task,//
                            photo.formatName(index),//
                            provider,//
                            isCacheAllowed()//
                    );
                    long end = System.currentTimeMillis();
                    if (result != null && DEBUG)
                        Log.d("BaseBitmapJob", "Bitmap found in disk cache " + cache.getPoolName() + ", photo cacheID = " + photo.formatName(index)
                                + ". Lookup time = " + (end - begin));
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Same single-cache rule as getDiskBitmap, using the width and height key.
     */
    protected BitmapEntry getDiskBitmapForSize(CancelableTask job, int width, int height) throws Exception {
        long begin = System.currentTimeMillis();
        BitmapEntry result;
        if (photo != null && getDiskEntries() != null) {
            BitmapPool provider = getBitmapPool();
            for (BitmapCache cache : getDiskEntries()) {
                if (cache != null) {
                    result = ((DiskBitmapCache) cache).decodeFromPool(//
                            job, //
                            photo.formatSizedName(width, height), //
                            provider, //
                            isCacheAllowed()//
                    );
                    long end = System.currentTimeMillis();
                    if (result != null && DEBUG)
                        Log.d("BaseBitmapJob", "Bitmap found in disk cache " + cache.getPoolName() + ", photo cacheID = " + photo.formatSizedName(width, height)
                                + ". Lookup time = " + (end - begin));
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Writes first under the 0x0 key into caches that report isEmpty() and lack that key, with 0
     * and 0 passed as the size. If no such cache accepts it, it falls back to the sized or indexed
     * key.
     */
    public final BitmapEntry putBitmap(PhotoItem cacheId, ImageRequest job, Bitmap bitmap) {
        int width = job.width;
        int height = job.height;
        int index = job.sizeIndex;
        SizeF originalSize = job.targetSize;

        BitmapEntry result = null;
        if (getWritableEntries() != null && bitmap != null) {
            for (BitmapCache cache : getWritableEntries()) {
                if (cache != null && cache.isEmpty()
                        && cache.get(cacheId.formatSizedName(0, 0)) == null) {
                    result = cache.putBitmap(cacheId, 0, 0, originalSize, bitmap);

                    if (result != null) {
                        if (DEBUG)
                            Log.d("BaseBitmapJob", "Bitmap with size " + bitmap.getWidth() + "x" + bitmap.getHeight() + " put to mem cache "
                                    + cache.getPoolName() + ", photo cacheID = " + this.photo.formatSizedName(0, 0));
                        break;
                    }
                }
            }
        }

        // Reached also when bitmap is null, and then both helpers return null.
        if (result == null) {
            if (isFixedSize()) {
                result = putMemBitmapForSize(cacheId, width, height, originalSize, bitmap);
            } else {
                result = putMemBitmap(cacheId, index, originalSize, bitmap);
            }
        }
        return result;
    }

    /**
     * Skips caches that already hold the key, so nothing is overwritten. The first cache that
     * accepts the bitmap wins, and null means none did.
     */
    private BitmapEntry putMemBitmap(PhotoItem cacheId, int index, SizeF originalSize, Bitmap bitmap) {
        BitmapEntry result;
        if (getWritableEntries() != null && bitmap != null) {
            for (BitmapCache cache : getWritableEntries()) {
                if (cache != null && cache.get(cacheId.formatName(index)) == null) {
                    result = cache.putBitmap(cacheId, index, originalSize, bitmap);

                    if (result != null) {
                        if (DEBUG)
                            Log.d("BaseBitmapJob", "Bitmap with size " + bitmap.getWidth() + "x" + bitmap.getHeight() + " put to mem cache " + cache.getPoolName()
                                    + ", photo cacheID = " + photo.formatName(index));
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same first-accepting-cache rule as putMemBitmap, keyed by width and height.
     */
    private BitmapEntry putMemBitmapForSize(PhotoItem cacheId, int width, int height, SizeF originalSize, Bitmap bitmap) {
        BitmapEntry result;
        if (getWritableEntries() != null && bitmap != null) {
            for (BitmapCache cache : getWritableEntries()) {
                if (cache != null && cache.get(cacheId.formatSizedName(width, height)) == null) {
                    result = cache.putBitmap(cacheId, width, height, originalSize, bitmap);

                    if (result != null) {
                        if (DEBUG)
                            Log.d("BaseBitmapJob", "Bitmap with size " + bitmap.getWidth() + "x" + bitmap.getHeight() + " put to mem cache " + cache.getPoolName()
                                    + ", photo cacheID = " + photo.formatSizedName(width, height));
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns true as soon as one disk write cache stores the bitmap. Returns false when the
     * bitmap is null, there are no write caches, every cache already holds the key, or every put
     * returns null.
     */
    public final boolean writeDiskBitmap(PhotoItem cacheId, ImageRequest job, Bitmap bitmap) {
        int width = job.width;
        int height = job.height;
        int index = job.sizeIndex;

        if (isFixedSize()) {
            SizeF originalSize = job.targetSize;
            long begin = System.currentTimeMillis();
            if (getDiskWriteEntries() != null && bitmap != null) {
                BitmapEntry result;
                for (BitmapCache cache : getDiskWriteEntries()) {
                    if (cache != null && cache.get(cacheId.formatSizedName(width, height)) == null) {
                        result = cache.putBitmap(cacheId, width, height, originalSize, bitmap);
                        if (result != null) {
                            long end = System.currentTimeMillis();
                            if (DEBUG)
                                Log.d("BaseBitmapJob", "Bitmap put to disk cache " + cache.getPoolName() + ", photo cacheID = "
                                        + this.photo.formatSizedName(width, height) + ". Write time = " + (end - begin));
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            return writeDiskBitmapAt(cacheId, index, job.targetSize, bitmap);
        }
    }

    /**
     * Indexed counterpart of the fixed-size branch, with the same true and false rules.
     */
    private boolean writeDiskBitmapAt(PhotoItem cacheId, int index, SizeF originalSize, Bitmap bitmap) {
        long begin = System.currentTimeMillis();
        if (getDiskWriteEntries() != null && bitmap != null) {
            BitmapEntry result;
            for (BitmapCache cache : getDiskWriteEntries()) {
                if (cache != null && cache.get(cacheId.formatName(index)) == null) {
                    result = cache.putBitmap(cacheId, index, originalSize, bitmap);
                    if (result != null) {
                        long end = System.currentTimeMillis();
                        if (DEBUG)
                            Log.d("BaseBitmapJob", "Bitmap put to disk cache " + cache.getPoolName() + ", photo cacheID = " + photo.formatName(index)
                                    + ". Write time = " + (end - begin));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * result must be non-null, because its bitmap is read. When the bitmap was found in memory it
     * is returned as is. Otherwise a successful memory put replaces it, and the disk entry's
     * cacheKey is cleared.
     */
    public final BitmapEntry promoteToMemCache(BitmapEntry result, ImageRequest job) {
        if (!this.foundInMemCache) {
            BitmapEntry memCacheEntry = putBitmap(this.photo, job, result.bitmap);
            if (memCacheEntry != null) {
                if (DEBUG) Log.d("BaseBitmapJob", "Put bitmap found in disk cache to mem cache: " + describeCacheId(job));
                result.cacheKey = null;
                result = memCacheEntry;
            }
        }
        return result;
    }

    /**
     * Builds a request for this photo and also updates this.options and the photo's original size
     * and grid as side effects. A null destSize falls back to the photo's original size.
     */
    protected ImageRequest buildOptions(int index, int sampleSize, SizeF destSize) {
        ImageRequest newjob = new ImageRequest(index, sampleSize, options.scaleX, options.scaleY, options.quality);
        if (destSize == null) {
            ensureCacheId(this.photo);
            destSize = this.photo.originalSize;
        }
        this.options.targetSize = destSize;
        if (options.targetSize != null) {
            this.photo.setOriginalSize(options.targetSize);
        }
        // An unresolved index of -1 is computed from the zoom sample size and the requested size
        // after the grid is rebuilt.
        if (options.sizeIndex == -1) {
            this.photo.buildGrid(options.targetSize);
            options.sizeIndex = this.photo.findIndexForZoom(options.sampleSize, options.width, options.height, options.targetSize);
        }
        // Indexed sizing takes width and height from the grid cell, rounded; a null or empty cell
        // leaves them unchanged.
        if (options.quality == 1 || (options.quality == 0 && getSizeMode() == 1)) {
            SizeF displaySize = this.photo.getGridSizeAt(this.options.sizeIndex, options.targetSize);
            if (displaySize != null && !displaySize.isEmpty()) {
                newjob.width = (int) Math.round(displaySize.width);
                newjob.height = (int) Math.round(displaySize.height);
            }
        }
        // Scales the destination size. For example, 400x300 with scaleX and scaleY of 0.5 gives
        // 200x150, and a missing or empty size gives -1 by -1.
        if (options.quality == 3) {
            if (destSize == null || destSize.isEmpty()) {
                newjob.width = -1;
                newjob.height = -1;
            } else {
                newjob.width = (int) Math.round(destSize.width * this.options.scaleX);
                newjob.height = (int) Math.round(destSize.height * this.options.scaleY);
            }
        }
        newjob.targetSize = this.options.targetSize;
        newjob.sizeIndex = this.options.sizeIndex;
        return newjob;
    }

    /**
     * Safely recycle bitmaps
     *
     * @param entries will be recycled. If nothing passed, function will exit.
     */
    protected void recycleAll(BitmapEntry... entries) {
        if (entries == null) {
            return;
        }
        // Null entries are skipped, so callers can pass entries that were never created.
        for (BitmapEntry entry : entries) {
            if (entry != null) entry.recycle();
        }
    }

    /**
     * Does nothing here; subclasses that hold pooled resources override it.
     */
    @Override
    public void release() {
    }

    protected PaintHolder createCallback(DataSource source) {
        return null;
    }

}
