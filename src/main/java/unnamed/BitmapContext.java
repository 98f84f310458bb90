/*
 * Receiver of bitmap loads: it tracks its current load task, takes loaded entries or failures, and
 * exposes its id, tag, entry and cache key.
 */
package unnamed;

public interface BitmapContext {
    PhotoHolder getImageTask();

    void setImageTask(PhotoHolder task);

    void detachTask(PhotoHolder task);

    void onBitmapEntryLoaded(String photoId, int sizeIndex, SizeF targetSize, BitmapEntry entry);

    void onLoadFailed(String photoId, int sizeIndex, Throwable e);

    CacheKey getBitmapRef();

    BitmapEntry getEntry();

    int getContextId();

    String getContextTag();

    void releaseEntry();
}
