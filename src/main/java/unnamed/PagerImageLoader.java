/*
 * Adapts a pager's image-loading calls onto a PriorityTaskPool that it creates and owns.
 * prefetch(n) starts the pool with n page buckets. After that, loadBatch or startPageWithSize
 * fills one page's bucket with one task per photo and dispatches, and loadInto adds a single
 * request just above that page's current top priority. The loader is also the pool's listener and
 * the callback of every task, so completion and failure reach the pool through onProgress and
 * onError.
 */
package unnamed;

import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class PagerImageLoader implements Releasable, RenderEngine.TaskListener, LoaderController, PriorityTaskPool.PoolListener {
    private static final boolean DEBUG = LogConfig.enabled;
    protected String str;
    protected String name = "PagerImageLoader";
    protected PriorityTaskPool taskPool;
    protected WeakReference<Object> ownerRef;

    public PagerImageLoader() {
    }

    /**
     * Passes itself twice: once as the listener told when a stop completes, and once as the
     * callback that tasks report to.
     */
    public PagerImageLoader(int maxThreads, TaskHost taskHost) {
        this.taskPool = new PriorityTaskPool(this, this, maxThreads, taskHost);
    }

    @Override
    public final TaskHost getConfig() {
        return this.taskPool.getSource();
    }

    protected void releaseSource() {
        TaskHost tc = this.taskPool.getSource();
        if (tc != null) {
            tc.onStop();
        }
    }

    @Override
    public final void cancelRequests(String str) {
        this.str = str;
    }

    @Override
    public final void prefetch(int n) {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + " starting...");
        }
        // Calls the host's onStop before taskPool.start rebuilds the page buckets.
        this.releaseSource();
        this.taskPool.start(n);
        if (this.ownerRef != null) {
            this.ownerRef.get();
        }
    }

    protected void onStopping() {
    }

    @Override
    public final void clear() {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + " stopping...");
        }
        this.onStopping();
        this.taskPool.stop();
    }

    @Override
    public final void pause() {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + " paused");
        }
        this.taskPool.pause();
    }

    @Override
    public final void resume() {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + " resumed");
        }
        this.taskPool.resume();
    }

    @Override
    public final void trimTo(int n) {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + " moved to page " + n);
        }
        this.taskPool.setCurrentPage(n);
    }

    @Override
    public final void loadBatch(int loadId, List items, ImageRequest options) {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + " start page " + loadId);
        }
        // Replaces this page's bucket and drops anything still queued for it. loadId must be below
        // the page count given to prefetch, and nothing happens while the pool is paused or
        // stopped.
        this.taskPool.resetBucket(loadId, items.size());
        int n = 0;
        for (PhotoItem photoItem : (List<PhotoItem>) items) {
            // Each item gets its own ImageRequest copied from options, so no two tasks of the
            // batch share the options object.
            ImageRequest request = new ImageRequest(
                    options.width, options.height, options.scaleX, options.scaleY, options.quality);
            // A null task means the pool is not running, or a running task already holds this page
            // position, since a null context always matches; such items are skipped.
            final LoadableTask loadableTask = this.taskPool.obtainTask(loadId, n, null, photoItem, request);
            if (loadableTask != null) {
                // Priority falls with list position. For 4 items the tasks get 4, 3, 2 and 1, so
                // the heap hands out the first photos first.
                this.taskPool.insertTask(loadableTask, items.size() - n);
            }
            ++n;
        }
        this.taskPool.dispatch();
    }

    public final void startPageWithSize(int loadId, List<? extends PhotoItem> items, int width, int scaleX) {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + " start page " + loadId);
        }
        this.taskPool.resetBucket(loadId, items.size());
        int i = 0;
        for (PhotoItem photoItem : items) {
            ImageRequest request = new ImageRequest(width, scaleX);
            final LoadableTask loadableTask = this.taskPool.obtainTask(loadId, i, null, photoItem, request);
            if (loadableTask != null) {
                this.taskPool.insertTask(loadableTask, items.size() - i);
            }
            ++i;
        }
        this.taskPool.dispatch();
    }

    /**
     * n is the page and n2 the position within it. The priority is one above the bucket's
     * topPriority() value, so 6 when it reports 5. A stopped pool gives 0 there and yields no
     * task, so nothing is queued.
     */
    public final void enqueue(PhotoItem item, int n, int n2, BitmapContext bitmapContext, ImageRequest options) {
        int n3 = 1 + this.taskPool.getBucketSize(n);
        final LoadableTask loadableTask = this.taskPool.obtainTask(n, n2, bitmapContext, item, options);
        if (loadableTask != null) {
            this.taskPool.insertTask(loadableTask, n3);
            this.taskPool.dispatch();
        }
    }

    @Override
    public final void loadInto(final PhotoItem item, final int page, final int index,
                               final BitmapContext context, final ImageRequest options) {
        enqueue(item, page, index, context, options);
    }

    @Override
    public void onPoolStopped() {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + ".onStop()");
        }
        if (this.ownerRef != null) {
            this.ownerRef.get();
        }
    }

    @Override
    public final void release() {
        if (DEBUG) {
            Log.d("PagerImageLoader", this.name + ".onBitmapReturned()");
        }
        this.taskPool.dispatch();
    }

    @Override
    public final void unregister(final String name) {
        this.name = name;
    }

    /**
     * Called by a task whose run failed, with n as its task id; the pool requeues it only for an
     * AbortException.
     */
    @Override
    public final void onError(int n, Throwable throwable) {
        this.taskPool.onTaskFailed(n, throwable);
    }

    /**
     * Reached when a task finishes; the pool frees its running slot, recycles its objects and may
     * dispatch more.
     */
    @Override
    public final void onProgress(int n) {
        this.taskPool.onTaskDone(n);
    }
}
