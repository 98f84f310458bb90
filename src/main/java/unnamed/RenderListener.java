/*
 * BitmapContext that keeps the last delivered entry, holds its task through a weak reference, and
 * takes a unique id from a shared atomic counter at construction.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class RenderListener implements BitmapContext {

    public static AtomicInteger idCounter = new AtomicInteger(0);
    public double width;
    public double height;
    public WeakReference<PhotoHolder> imageTaskRef;
    public BitmapEntry entry;
    protected int contextId;

    public RenderListener() {
        contextId = idCounter.getAndIncrement();
    }

    @Override
    public PhotoHolder getImageTask() {

        if (imageTaskRef != null) {
            return imageTaskRef.get();
        }

        return null;
    }

    @Override
    public void setImageTask(PhotoHolder task) {
        imageTaskRef = new WeakReference<>(task);
    }

    /**
     * Clears the task only if it is the given one, so a stale task detaching cannot unbind a newer
     * one.
     */
    @Override
    public final void detachTask(PhotoHolder task) {

        if (getImageTask() == task) {
            imageTaskRef = null;
        }
    }

    @Override
    public void onBitmapEntryLoaded(String photoId, int sizeIndex, SizeF targetSize, BitmapEntry entry) {
        this.entry = entry;
    }

    @Override
    public void onLoadFailed(String photoId, int sizeIndex, Throwable e) {

    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Builds a new SizeF from the stored dimensions on every call.
     */
    public SizeF getSize() {
        return new SizeF(width, height);
    }

    /**
     * Returns the current entry's cache key, or null before any delivery. deliverToContext reads
     * it as the key to replace.
     */
    @Override
    public CacheKey getBitmapRef() {

        if (this.entry != null) {
            return entry.cacheKey;
        }

        return null;
    }

    @Override
    public BitmapEntry getEntry() {
        return entry;
    }

    @Override
    public String getContextTag() {
        return getClass().getSimpleName();
    }

    /**
     * Recycles the entry but keeps the reference, so getEntry still returns it.
     */
    @Override
    public void releaseEntry() {

        if (entry != null) {
            entry.recycle();
        }
    }

    @Override
    public int getContextId() {
        return contextId;
    }
}
