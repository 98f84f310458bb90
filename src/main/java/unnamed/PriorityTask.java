/*
 * Runs one photo load and delivers the decoded BitmapEntry to the BitmapContexts waiting for it.
 * Contexts are attached through matches while the task is pending or running, and are held as weak
 * references keyed by context id. deliverToContexts later hands the entry to those still pointing
 * at this task. The reclaimed flag is set once a delivery has been attempted or the run aborted,
 * and it blocks further attachment until reset or clearContexts clears it. The dispatcher reuses
 * instances, calling reset before filling in id, page, index, photo and options for each run.
 */
package unnamed;

import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PriorityTask extends RenderEngine
implements LoadableTask
{
    private static final boolean DEBUG = LogConfig.enabled;

    protected int priority;
    /**
     * Photo index reported by getPhotoIndex, and also the key under which the dispatcher tracks
     * this task while it runs.
     */
    int taskId;
    int page = 0;
    /**
     * Position within the page, returned by getSizeLevel; 0 also selects the memory cache in
     * createDecoder.
     */
    int index = 0;
    protected AtomicBoolean reclaimed;

    public PriorityTask(final TaskHost taskHost, final RenderEngine.TaskListener listener) {
        super(null, taskHost, true);
        this.taskName = "0_0";
        this.listener = listener;
        this.reclaimed = new AtomicBoolean(false);
    }

    @Override
    public final int getPhotoIndex() {
        return this.taskId;
    }

    @Override
    public final void setPhoto(final PhotoItem photoItem) {
        this.photoItem = photoItem;
    }

    @Override
    public final void setSize(final ImageRequest options) {
        this.loadOptions = options;
    }

    /**
     * A null context always matches and is not attached. Otherwise the result is true in two
     * cases: the context is already registered with a live reference and its image task has this
     * photo index, or it can still be attached because nothing has been reclaimed. Finished,
     * failed or reclaimed tasks return false.
     */
    @Override
    public boolean matches(final BitmapContext bitmapContext) {
        synchronized (this) {
            if (bitmapContext == null) {
                return true;
            }
            if (this.status == GenericTask.Status.PENDING || this.status == GenericTask.Status.RUNNING) {
                if (this.contexts != null && this.contexts.get(bitmapContext.getContextId()) != null
                        && this.contexts.get(bitmapContext.getContextId()) != null
                        && this.contexts.get(bitmapContext.getContextId()).get() != null
                        && bitmapContext.getImageTask() != null
                        && bitmapContext.getImageTask().getPhotoIndex() == this.taskId) {
                    return true;
                }
                if (!this.reclaimed.get()) {
                    bitmapContext.setImageTask(this);
                    this.contexts.put(bitmapContext.getContextId(), new WeakReference<BitmapContext>(bitmapContext));
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public final void setPriority(final int priority) {
        this.priority = priority;
    }

    @Override
    public final int getPriority() {
        return this.priority;
    }

    @Override
    public final int getSizeLevel() {
        return this.index;
    }

    @Override
    public final int getPageIndex() {
        return this.page;
    }

    @Override
    protected final void clearContexts() {
        this.contexts.clear();
        this.reclaimed.set(false);
    }

    @Override
    protected final void deliverToContexts(BitmapEntry entry, boolean bl) {
        synchronized (this) {
            List<BitmapContext> arrayList = new ArrayList<BitmapContext>();
            // Gathers only contexts that are still alive and whose current image task is this
            // object, before delivering to any of them.
            for (int j = 0; j < this.contexts.size(); ++j) {
                BitmapContext bitmapContext = this.contexts.valueAt(j).get();
                if (bitmapContext == null || bitmapContext.getImageTask() != this) continue;
                arrayList.add(bitmapContext);
            }
            int k = 0;
            for (BitmapContext bitmapContext : arrayList) {
                // The first delivery uses the entry itself, later ones get a replica.
                if (this.deliverToContext(k == 0 ? entry : entry.replicate(), bitmapContext)) {
                    // k counts successful deliveries, so if the first context refuses, the next
                    // one still gets the original entry rather than a replica.
                    ++k;
                    // One successful delivery means the entry is in use, so it must not be
                    // released below.
                    bl = false;
                }
                this.removeContext(bitmapContext);
            }
            if (bl) {
                if (DEBUG) {
                    Log.d("PriorityTask", "Release entry for task w.o context(s)");
                }
                this.releaseEntry(entry);
            }
        }
    }

    @Override
    protected final boolean deliverToContext(BitmapEntry entry, BitmapContext imageView) {
        PhotoHolder photoHolder = imageView.getImageTask();
        // Accepts the entry when the context still points at this task, or at another holder with
        // the same photo index.
        if (photoHolder == this || photoHolder != null && photoHolder.getPhotoIndex() == this.taskId) {
            if (this.recycler != null) {
                // When the recycler is full, the context's current bitmap reference is swapped out
                // for the new entry's cache key.
                if (this.recycler.isFull()) {
                    this.recycler.replaceEntry(imageView.getBitmapRef(), entry.cacheKey);
                }
            }
            this.logResult(entry);
            this.photoItem.setOriginalSize(this.loadOptions.targetSize);
            imageView.onBitmapEntryLoaded(this.photoItem.getId(), this.loadOptions.sizeIndex, this.loadOptions.targetSize, entry);
            this.reclaimed.set(true);
            return true;
        }
        // Set on both paths, so after any delivery attempt matches stops attaching new contexts
        // until the task is reset.
        this.reclaimed.set(true);
        return false;
    }

    @Override
    public final void onError(Throwable throwable) {
        this.status = GenericTask.Status.FAILED;
        this.decoder.release();
        // An AbortException goes to the listener together with this task's id, and the pool can
        // then requeue the load; other errors take the base class handling.
        if (throwable instanceof AbortException && this.listener != null) {
            if (DEBUG) {
                Log.w("PriorityTask", "PriorityTask#" + this.taskId + ": failed to run due to lack of pooled bitmaps");
            }
            this.reclaimed.set(true);
            this.listener.onError(this.taskId, throwable);
            return;
        }
        super.onError(throwable);
    }

    @Override
    public final boolean isUrgent() {
        // Always false, so this class falls under the non-urgent rules in dispatchFrom: it is
        // delayed while others run and dropped once the unmatched count passes 50.
        return false;
    }

    public final BitmapJob getLoader() {
        return this.decoder;
    }

    public final void setLoader(final BitmapJob decoder) {
        this.decoder = decoder;
    }

    @Override
    public final void reset() {
        super.reset();
        this.decoder = null;
        this.contexts.clear();
        this.reclaimed.set(false);
        if (this.decodeResult != null) {
            this.decodeResult.recycle();
        }
    }

    /**
     * Builds a fresh BitmapJob from the photo for every run and tags it with taskId. Only index 0
     * gets the loader config's transformer as memory cache; every other index runs with none.
     */
    @Override
    protected final BitmapJob createDecoder(PhotoItem photoItem, ImageRequest options) throws Exception {
        if (this.decoder != null) {
            this.decoder.setPhoto(this.photoItem);
        }
        this.decoder = (BitmapJob)photoItem.createTask(options, this.loaderConfig);
        this.decoder.setTaskId(taskId);
        if (this.index == 0) {
            this.decoder.setMemCache(this.loaderConfig.getTransformer());
            return this.decoder;
        }
        this.decoder.setMemCache((MemoryBitmapCache)null);
        return this.decoder;
    }
}
