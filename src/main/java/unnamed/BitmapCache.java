/*
 * Declares what a string-keyed bitmap cache offers on top of BitmapCacheOwner: lookup, insertion
 * of raw or photo-derived bitmaps, removal, memory trimming and size queries.
 */
package unnamed;

import android.graphics.Bitmap;

import com.zalsavel.fuzel.core.photo.PhotoItem;

public interface BitmapCache extends  BitmapCacheOwner {

    BitmapEntry get(String key);
     boolean put(String key, Bitmap bitmap);
     void remove(String key);
     boolean containsKey(String key);
     void close();
     void onLowMemory();
     void trimMemory();
     void clearAll();
     boolean isEmpty();
     void evictAll();
     String getPoolName();
     BitmapEntry putBitmap(PhotoItem photo, int modificationHash, SizeF pictureSize, Bitmap bitmapCopy);
     BitmapEntry putBitmap(PhotoItem photo, int modificationHash, int requestedSize, SizeF pictureSizeLevel, Bitmap inBitmap);

    /**
     * Pairs a count with dimensions for a key; getEntry returns it.
     */
    final class PoolEntry {
        private int count;
        public SizeF dimensions;

        public PoolEntry(int count, SizeF dimension) {
            this.count = count;
            this.dimensions = dimension;
        }

    }

    boolean isFull();
    long getCurrentSize();
    PoolEntry getEntry(String key);
}
