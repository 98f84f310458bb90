/*
 * Load task for one page's photo at one size level that remembers waiting views through weak
 * references. matches attaches a view to the task. isUrgent builds or refreshes the decoding job
 * and reports whether its bitmap is already cached, and getPhotoIndex exposes the per-instance id
 * that TaskHeap and view checks use as the task's key.
 */
package unnamed;

import android.util.SparseArray;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;

public final class PhotoLoadTask implements LoadableTask {
    /**
     * Instance ids count up from 1 in construction order.
     */
    private static int nextId = 1;
    final int id;
    final int pageIndex;
    final int sizeLevel;
    String key;
    private TaskHost host;
    SparseArray<WeakReference<BitmapContext>> viewRefs;
    PhotoItem photo;
    ImageRequest size;
    private int priority;
    private BitmapJob decoder;

    public PhotoLoadTask(int pageIndex, int sizeLevel, BitmapContext view, TaskHost host, PhotoItem photo, ImageRequest size) {
        this.id = nextId++;
        this.pageIndex = pageIndex;
        this.sizeLevel = sizeLevel;
        // For example, page 3 at size level 1 gives the key "3_1".
        this.key = this.pageIndex + "_" + this.sizeLevel;
        this.host = host;
        this.viewRefs = new SparseArray<>();
        if (view != null) {
            this.viewRefs.put(view.getContextId(), new WeakReference<>(view));
        }
        this.photo = photo;
        this.size = size;
    }

    @Override
    public final int getPhotoIndex() {
        return this.id;
    }

    @Override
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public final int getPriority() {
        return this.priority;
    }

    @Override
    public final int getPageIndex() {
        return this.pageIndex;
    }

    @Override
    public final void setPhoto(PhotoItem photo) {
        this.photo = photo;
    }

    @Override
    public final void setSize(ImageRequest size) {
        this.size = size;
    }

    @Override
    public final int getSizeLevel() {
        return this.sizeLevel;
    }

    /**
     * Registers the view and points it at this task, unless it is already tracked and already
     * refers to this task by id. Always returns true.
     */
    @Override
    public final boolean matches(BitmapContext view) {
        if (view != null && (viewRefs == null || viewRefs.get(view.getContextId()) == null ||
                viewRefs.get(view.getContextId()) == null ||
                viewRefs.get(view.getContextId()).get() == null ||
                view.getImageTask() == null ||
                view.getImageTask().getPhotoIndex() != id)) {
            view.setImageTask(this);
            viewRefs.put(view.getContextId(), new WeakReference<>(view));
        }
        return true;
    }

    @Override
    public final PhotoItem getPhoto() {
        return this.photo;
    }

    @Override
    public final SparseArray<WeakReference<BitmapContext>> getViewRefs() {
        return this.viewRefs;
    }

    @Override
    public final ImageRequest getDecorModel() {
        return this.size;
    }

    /**
     * Always refuses to cancel.
     */
    @Override
    public final boolean cancel() {
        return false;
    }

    /**
     * This method has side effects. The first call creates the decoding job from the photo and
     * host, and later calls give it the current photo. The result is whether a bitmap for the
     * current size is already cached.
     */
    @Override
    public final boolean isUrgent() {
        PhotoItem photo = this.photo;
        ImageRequest size = this.size;
        if (this.decoder != null) {
            this.decoder.setPhoto(this.photo);
        } else {
            this.decoder = (BitmapJob) photo.createTask(size, this.host);
        }
        this.decoder.setTaskId(this.id);
        this.decoder = this.decoder;
        return this.decoder.hasCachedBitmap(this.size);
    }
}
