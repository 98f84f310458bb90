package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

/**
 * A loader of bitmap entries that can be bound to a photo, a task id and a memory cache.
 */
public interface BitmapJob extends Loader {
    public void setTaskId(int id);

    /**
     * Give the bitmap job a memory cache layer for bitmap lookup & storing.
     */
    public void setMemCache(MemoryBitmapCache memCache);

    public void setPhoto(PhotoItem image);
    public boolean hasCachedBitmap(ImageRequest options);
    public BitmapCache getFirstMemEntry();
    public void release();
}
