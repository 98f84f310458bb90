/*
 * Stores bitmaps as compressed files in a subfolder named after the compression format, and
 * indexes them by name in an access-ordered map of names to sizes. The index stays null until
 * trimMemory scans the folder, and every accessor triggers that scan first, so the index reflects
 * the files on disk at first use. put writes the file, then records it, and prunes least recently
 * used files when a size limit is set. Reads decode the file again on each call, either into a new
 * bitmap or into one supplied by the caller or a BitmapPool. A file that fails to decode is
 * deleted and dropped from the index.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DiskBitmapCache extends AbstractBitmapTracker implements BitmapCache {
    private static final boolean debug = Settings.enabled;

    /**
     * The cache directory where cached images are being stored.
     */
    private File cacheDir;
    /**
     * Running total of the sizes held in the index; putEntry adds to it, and evictEntry and the
     * prune loop in put subtract from it.
     */
    private long currentSize = 0;
    /**
     * Size limit for pruning; put prunes only when this is above zero.
     */
    private long maxSize;

    private Bitmap.CompressFormat compressFormat;
    private final int quality;
    private long versionId;
    private String cacheName = "BitmapDiskCache";
    private boolean frozen = false;
    /**
     * Null until trimMemory scans the folder, so code that reads it first checks for null and
     * calls trimMemory.
     */
    private Map<String, FileEntry> entries;

    /**
     * Files go into a subfolder named after the format, for example base "/c" with JPEG gives
     * "/c/JPEG". PNG always uses quality 100 whatever was passed.
     */
    public DiskBitmapCache(File cacheDir, long maxSize, Bitmap.CompressFormat compressFormat, int quality, long versionId) {
        this.cacheDir = new File(cacheDir.getAbsolutePath() + File.separator + compressFormat.toString());
        this.maxSize = maxSize;
        this.compressFormat = compressFormat;
        this.quality = compressFormat == Bitmap.CompressFormat.PNG ? 100 : quality;
        this.versionId = versionId;
        this.entries = null;
    }

    /**
     * Points the cache at a new folder and format and sets maxSize to -1, which turns off pruning
     * in put. Nulling the index forces a rescan of the new folder on the next access; quality
     * keeps its earlier value.
     */
    public final void reconfigure(File cacheDir, Bitmap.CompressFormat compressFormat, long versionId) {
        this.cacheDir = new File(cacheDir.getAbsolutePath() + File.separator + compressFormat.toString());
        this.maxSize = -1;
        this.compressFormat = compressFormat;
        this.versionId = versionId;
        this.entries = null;
    }

    @Override
    public final long getCurrentSize() {
        return this.versionId;
    }

    @Override
    public final synchronized boolean containsKey(String key) {
        if (entries == null) {
            trimMemory();
        }
        // LinkedHashMap.containsKey does not count as an access, so this check leaves the LRU
        // order unchanged.
        FileEntry entry = entries.get(key);
        return entry != null;
    }

    @Override
    public final synchronized BitmapEntry get(String key) {
        if (entries == null) {
            trimMemory();
        }
        // get on the access-ordered map moves this key to the most recently used end, so the prune
        // loop in put reaches it last.
        FileEntry entry = entries.get(key);
        if (entry == null) {
            return null;
        }

        // The file is decoded again on every call into a new mutable ARGB_8888 bitmap; nothing
        // decoded is kept in memory.
        File file = fileFor(key);
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inMutable = true;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            if (bitmap == null) {
                if (debug) {
                    Log.e("BitmapDiskCache", "Could not decode the cache file: " + file.getAbsolutePath());
                }
                // Deleting the unreadable file and its index entry makes later lookups miss
                // instead of failing the same way again.
                evictEntry(key);
                return null;
            }
            // The returned key is named "key#n" with a fresh counter value and is not added to
            // this cache's tracker.
            CacheKey newKey = CacheKey.createUnique(key, this);
            RecyclingBitmapEntry bitmapEntry = new RecyclingBitmapEntry(newKey, bitmap);
            return bitmapEntry;
        } catch (final Exception e) {
            Log.d("BitmapDiskCache", file.getAbsolutePath() + ": " + e.toString());
            evictEntry(key);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final BitmapEntry decodeIntoBitmap(CancelableTask job, String key, Bitmap inBitmap) {
        if (entries == null) {
            trimMemory();
        }
        // Without a live bitmap to decode into, this falls back to a plain decode through get.
        if (inBitmap == null || inBitmap.isRecycled()) {
            return get(key);
        }
        FileEntry entry;
        // Only the index lookup takes the lock; the decode below runs without it.
        synchronized (this) {
            entry = entries.get(key);
        }
        if (entry == null) {
            return null;
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        File file = fileFor(key);
        try {
            o.inSampleSize = 1;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // BitmapFactory reuses inBitmap only when it is compatible with the file, and
            // otherwise throws IllegalArgumentException, which the catch below turns into a plain
            // decode.
            o.inBitmap = inBitmap;

            // A job that is a DataSource lends its byte buffer to the decoder as scratch storage.
            if (job != null && job instanceof DataSource) {
                o.inTempStorage = ((DataSource) job).getBytes();
            }

            DecodeUtils.enableMutable(o);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            if (bitmap == null) {
                if (debug) {
                    Log.e("BitmapDiskCache", "Could not decode the cache file: " + file.getAbsolutePath());
                }
                // Retrying through get without the reused bitmap also deletes the file if that
                // decode fails too.
                o.inBitmap = null;
                return get(key);
            }
            // When the decoder returns a bitmap other than inBitmap, the supplied bitmap was not
            // used and stays with the caller untouched.
            if (o.inBitmap != null) {
                if (o.inBitmap != bitmap) {
                    if (debug) {
                        Log.w("BitmapDiskCache", "Could not use a bitmap in BitmapPool with size " + o.inBitmap.getWidth() + ", " + o.inBitmap.getHeight() + ". A new bitmap decoded instead.");
                    }
                    o.inBitmap = null;
                } else if (debug) {
                    Log.d("BitmapDiskCache", "Reuse a bitmap in BitmapPool. Bitmap size = " + bitmap.getWidth() + ", " + bitmap.getHeight());
                }
            } else if (debug) {
                Log.i("BitmapDiskCache", "Not use BitmapPool. Decoded bitmap size = " + bitmap.getWidth() + ", " + bitmap.getHeight());
            }
            CacheKey newKey = CacheKey.createUnique(key, this);
            RecyclingBitmapEntry bitmapEntry = new RecyclingBitmapEntry(newKey, bitmap);
            return bitmapEntry;
        } catch (IllegalArgumentException e) {
            if (debug) {
                Log.w("BitmapDiskCache", "decode fail with a pooled bitmap, try decode to a new bitmap");
            }
            // An incompatible reused bitmap is not treated as a bad file: the file is kept and
            // decoded afresh through get.
            o.inBitmap = null;
            return get(key);
        } catch (final Exception e) {
            if (debug) {
                Log.w("BitmapDiskCache", file.getAbsolutePath() + ": " + e.toString());
            }
            // Any other failure deletes the file and its index entry.
            evictEntry(key);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final BitmapEntry decodeFromPool(CancelableTask job, String key, BitmapPool pool, boolean allowResize) {
        if (entries == null) {
            trimMemory();
        }

        // Without a pool this is a plain decode through get.
        if (pool == null) {
            return get(key);
        }

        FileEntry entry;
        synchronized (this) {
            entry = entries.get(key);
        }
        if (entry == null) {
            return null;
        }

        BitmapFactory.Options o = new BitmapFactory.Options();
        File file = fileFor(key);
        try {
            o.inSampleSize = 1;
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            String path = file.getAbsolutePath();
            Bitmap inBitmap = null;
            // A fixed-size pool can hand out any bitmap. Otherwise a bounds-only pass reads the
            // image dimensions without allocating, so a 640x480 file asks obtain for 640 by 480.
            if (pool.isFixedSize()) {
                inBitmap = pool.take();
            } else {
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, o);
                o.inJustDecodeBounds = false;

                inBitmap = pool.obtain(o.outWidth, o.outHeight, allowResize);
            }
            o.inBitmap = inBitmap;
            if (job != null && job instanceof DataSource) {
                o.inTempStorage = ((DataSource) job).getBytes();
            }

            DecodeUtils.enableMutable(o);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            if (bitmap == null) {
                if (debug) {
                    Log.e("BitmapDiskCache", "Could not decode the cache file: " + file.getAbsolutePath());
                }
                // The bitmap taken from the pool goes back before the retry.
                pool.put(o.inBitmap);
                o.inBitmap = null;
                return get(key);
            }
            if (o.inBitmap != null) {
                if (o.inBitmap != bitmap) {
                    if (debug) {
                        Log.w("BitmapDiskCache", "Could not use a bitmap in BitmapPool with size " + o.inBitmap.getWidth() + ", " + o.inBitmap.getHeight() + ". A new bitmap decoded instead.");
                    }
                    // The pooled bitmap was not used, so it returns to the pool and the new bitmap
                    // is handled as an ordinary decode below.
                    pool.put(o.inBitmap);
                    o.inBitmap = null;
                } else {
                    if (debug) {
                        Log.d("BitmapDiskCache", "Reuse a bitmap in BitmapPool. Bitmap size = " + bitmap.getWidth() + ", " + bitmap.getHeight());
                    }
                    // A reused pooled bitmap gets a key registered with the pool rather than this
                    // cache, and is wrapped as a RecyclableBitmapEntry instead of this cache's
                    // RecyclingBitmapEntry.
                    CacheKey newKey = CacheKey.createRegisteredUnique(key, pool);
                    return new RecyclableBitmapEntry(newKey, bitmap);
                }
            }
            if (debug) {
                Log.d("BitmapDiskCache", "Not use BitmapPool. Decoded bitmap size = " + bitmap.getWidth() + ", " + bitmap.getHeight());
            }

            // A newly allocated bitmap is tied to this cache through an unregistered key, as in
            // get.
            CacheKey newKey = CacheKey.createUnique(key, this);
            RecyclingBitmapEntry bitmapEntry = new RecyclingBitmapEntry(newKey, bitmap);
            return bitmapEntry;
        } catch (IllegalArgumentException e) {
            if (debug) {
                Log.w("BitmapDiskCache", "decode fail with a pooled bitmap, try decode to a new bitmap");
            }
            // Returning the bitmap to the pool before the plain decode keeps it available for
            // other decodes.
            pool.put(o.inBitmap);
            o.inBitmap = null;
            return get(key);
        } catch (final Exception e) {
            if (debug) {
                Log.w("BitmapDiskCache", file.getAbsolutePath() + ": " + e.toString());
            }
            evictEntry(key);
            return null;
        }
    }

    @Override
    public final synchronized boolean put(String key, Bitmap data) {
        // The size added for a new entry is its pixel count, for example 100 by 50 gives 5000; the
        // FileEntry built below uses the same figure.
        int dataLength = data.getHeight() * data.getWidth();
        if (entries == null) {
            trimMemory();
        }
        // Example: maxSize 1000, currentSize 950 and dataLength 100 gives 1050, which is at least
        // 1000, so pruning starts.
        if (currentSize + dataLength >= maxSize && maxSize > 0) {
            // Clean up the cache folder.
            Log.v("BitmapDiskCache", "Pruning old cache entries.");
            SystemClock.elapsedRealtime();
            Iterator<Map.Entry<String, FileEntry>> iter = entries.entrySet().iterator(); // Access-ordered, least recently used first
            while (iter.hasNext()) {
                Map.Entry<String, FileEntry> pair = iter.next();
                FileEntry entry = pair.getValue();
                File file = fileFor(entry.key);

                // Each visited entry leaves the index even when its delete fails, but currentSize
                // drops only for files actually deleted.
                if (file.delete()) {
                    currentSize -= entry.size;
                }
                iter.remove();

                // Pruning stops below 90 percent of the limit: with maxSize 1000 and dataLength
                // 100 it goes on until currentSize is under 800.
                if (currentSize + dataLength < maxSize * 0.9f) {
                    break;
                }
            }
        }

        // The key is the file name, so putting an existing key overwrites that file and putEntry
        // swaps in the new size.
        File file = fileFor(key);
        FileOutputStream out = null;
        try {
            FileEntry entry = new FileEntry(key, data.getHeight() * data.getWidth());
            out = new FileOutputStream(file);
            BitmapUtils.compressBitmap(data, out, compressFormat, quality);
            out.flush();

            // The index is updated only after the bitmap is compressed and flushed, so a failed
            // write adds no entry.
            putEntry(key, entry);

            return true; // File was successfully written; assume it's valid.
        } catch (final IOException e) {
            if (debug) {
                Log.w("BitmapDiskCache", "Exception while putting bitmap entry to disk cache: " + e.getMessage());
            }
            // A partly written file is removed so the next folder scan does not index it.
            boolean fileDeleted = file.delete();
            if (!fileDeleted && debug) {
                Log.w("BitmapDiskCache", "Could not clean up file " + file.getAbsolutePath());
            }
            return false;
        } finally {
            // The stream is closed on every path, including after an IOException.
            IoUtils.closeQuietly(out);
        }
    }

    @Override
    public final synchronized BitmapEntry putBitmap(PhotoItem item, int width, SizeF winSize, Bitmap bitmap) {
        // The key comes from formatName(width), and the returned entry wraps the caller's bitmap,
        // not a copy read back from disk; null means the write failed.
        final String key = item.formatName(width);
        if (put(key, bitmap)) {
            final CacheKey newKey = CacheKey.createUnique(key, this);
            return new RecyclingBitmapEntry(newKey, bitmap);
        } else {
            return null;
        }
    }

    @Override
    public final BitmapEntry putBitmap(PhotoItem item, int i, int width, SizeF winSize, Bitmap bitmap) {
        // This overload is not synchronized itself, but put takes the lock while it writes.
        final String key = item.formatSizedName(i, width);
        if (put(key, bitmap)) {
            final CacheKey newKey = CacheKey.createUnique(key, this);
            return new RecyclingBitmapEntry(newKey, bitmap);
        } else {
            return null;
        }
    }

    @Override
    public final synchronized PoolEntry getEntry(String key) {
        // The disk cache keeps no image info, so this is always null.
        return null;
    }

    /**
     * The key is used unchanged as the file name inside cacheDir.
     */
    private File fileFor(String key) {
        return new File(cacheDir, key);
    }

    @Override
    public final void trimMemory() {
        synchronized (this) {
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                if (debug) {
                    Log.w("BitmapDiskCache", "Unable to create cache dir " + cacheDir.getAbsolutePath());
                }
                return;
            }

            if (entries == null) {
                long before = System.currentTimeMillis();
                if (debug) {
                    Log.d("BitmapDiskCache", "Start initializing disk cache " + cacheName);
                }
                // The true flag gives access order, so iterating runs from least to most recently
                // used.
                entries = new LinkedHashMap<String, FileEntry>(16, .75f, true);
                // listFiles returns null when the folder cannot be listed, which leaves the index
                // empty.
                File[] files = cacheDir.listFiles();

                if (files == null) {
                    if (debug)
                        Log.d("BitmapDiskCache", "Disk cache folder empty.");
                } else {
                    // Each plain file becomes an entry sized by its byte length, and the first LRU
                    // order is the order the listing returns.
                    for (int i = 0, count = files.length; i < count; i++) {
                        File file = files[i];
                        if (file.isDirectory()) {
                            continue;
                        }
                        String key = file.getName();
                        long fileSize = file.length();
                        putEntry(key, new FileEntry(key, fileSize));
                    }
                    long after = System.currentTimeMillis();
                    if (debug) {
                        Log.d("BitmapDiskCache", String.format("Finish initializing disk cache %s, running time is %d", cacheName, (after - before)));
                    }
                }
            }
        }
    }

    /**
     * Deletes the file first, then drops the index entry and subtracts its size; a key that is not
     * in the index leaves currentSize unchanged.
     */
    private synchronized void evictEntry(String key) {
        File file = fileFor(key);
        file.delete();

        if (entries == null) {
            trimMemory();
        }

        FileEntry entry = entries.get(key);
        if (entry != null) {
            currentSize -= entry.size;
            entries.remove(key);
        }
    }

    @Override
    public final synchronized void clearAll() {
        // Every file in the folder is deleted; the index is emptied but stays non-null, so no
        // rescan follows.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        if (entries != null) {
            entries.clear();
        }
        currentSize = 0;
        Log.d("BitmapDiskCache", "Cache cleared.");
    }

    @Override
    public final void evictAll() {
    }

    @Override
    public final void close() {

    }

    @Override
    public final void removeEntry(CacheKey key) {
        // keyMap is the tracker map from AbstractBitmapTracker; the file and the tracker record
        // are dropped together only when the record reports the key unused.
        TimedKey timedKey = keyMap.get(key.key);
        if (timedKey != null && timedKey.isUnused()) {
            if (debug) {
                Log.d("BitmapDiskCache", "No refs exists to photo " + key.key + " in " + cacheName + ". Cache size: " + entryCount());
            }
            evictEntry(key.key);
            keyMap.remove(key.key);
            if (debug) {
                Log.d("BitmapDiskCache", "Remove bitmap entry with key " + key.key + " from un-thresholed cache " + cacheName + ". Cache size: " + entryCount());
            }
        }
    }

    @Override
    public final void flush() {

    }

    @Override
    public final String getPoolName() {
        return this.cacheName;
    }

    @Override
    public final int entryCount() {
        // Counts indexed files, so calling it first triggers the folder scan.
        if (entries == null) {
            trimMemory();
        }
        return entries.size();
    }

    @Override
    public final void remove(String name) {
        this.cacheName = name;
    }

    @Override
    public final boolean isFull() {
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return this.frozen;
    }

    @Override
    public final void onLowMemory() {
        this.frozen = true;
    }

    /**
     * Carries its own key so the prune loop in put can find the file from the map value alone.
     */
    static final class FileEntry {
        public long size;
        public String key;

        public FileEntry(String key, long size) {
            this.key = key;
            this.size = size;
        }
    }

    /**
     * Keeps currentSize equal to the sum of indexed sizes: replacing a 400 entry with a 500 one
     * adds 100 and does not add 500.
     */
    private void putEntry(String key, FileEntry entry) {
        if (entries == null) {
            trimMemory();
        }
        if (entries.containsKey(key)) {
            FileEntry oldEntry = entries.get(key);
            currentSize = currentSize + entry.size - oldEntry.size;
        } else {
            currentSize += entry.size;
        }
        entries.put(key, entry);
    }

    /**
     * Entry for a bitmap this cache decoded; recycling it is gated by the owner named in its key.
     */
    public static final class RecyclingBitmapEntry extends BitmapEntry {
        @Override
        public final BitmapEntry copy() throws CloneNotSupportedException {
            return copyRecyclingEntry();
        }

        @Override
        public final Object clone() throws CloneNotSupportedException {
            return copyRecyclingEntry();
        }

        public RecyclingBitmapEntry(CacheKey key, Bitmap bitmap) {
            super(key, bitmap);
        }

        /**
         * With no key the bitmap is recycled at once. With a key it is recycled only if the owner
         * is still reachable and reports the key unused.
         */
        @Override
        public final void recycle() {
            if (cacheKey == null) {
                recycleBitmap(bitmap);
            } else {
                BitmapCacheOwner owner = cacheKey.getOwner();
                // getOwner reads a WeakReference, so once the owner has been collected this
                // returns null and the bitmap is left unrecycled.
                if (owner != null && owner.isEntryUnused(cacheKey)) {
                    recycleBitmap(bitmap);
                }
            }
        }

        private static void recycleBitmap(Bitmap bmp) {
            if (bmp != null && !bmp.isRecycled()) {
                if (debug) {
                    Log.d("BitmapDiskCache", "Recycle bitmap with no references.");
                }
                bmp.recycle();
            }
        }

        /**
         * A copy shares the same Bitmap but has no key, so recycle on a copy recycles the shared
         * bitmap at once, even while the original entry is still in use.
         */
        private RecyclingBitmapEntry copyRecyclingEntry() throws CloneNotSupportedException {
            RecyclingBitmapEntry entry = new RecyclingBitmapEntry(null, bitmap);
            return entry;
        }
    }


}
