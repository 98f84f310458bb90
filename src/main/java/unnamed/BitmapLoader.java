/*
 * Decides whether a context needs a new load and, if so, starts a RenderEngine task for a photo
 * and request, either on the calling thread or asynchronously. shouldStartLoad looks at the task
 * the context already holds, and may keep it, cancel it, or leave it running for other contexts.
 * For async loads the task runs on the supplied executor when one was given, and otherwise through
 * executeCompat.
 */
package unnamed;

import android.util.Log;
import android.util.SparseArray;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * @see RenderEngine
 */
public class BitmapLoader {
    private static final boolean LOGGING = LogConfig.enabled;
    public TaskHost config;
    public Executor executor;

    public BitmapLoader(TaskHost loaderConfig) {
        this.config = loaderConfig;
    }

    public BitmapLoader(Executor executor, TaskHost loaderConfig) {
        this.executor = executor;
        this.config = loaderConfig;
    }

    /**
     * Delegates to the host's onStop, and release is the counterpart that calls onStart. Both do
     * nothing without a host.
     */
    public final void prepare() {
        if (this.config != null) {
            this.config.onStop();
        }
    }

    public final void release() {
        if (this.config != null) {
            this.config.onStart();
        }
    }

    /**
     * Loads on the calling thread.
     */
    public final void loadSynchronously(BitmapContext context, PhotoItem photo, ImageRequest decorModel) {

        if (LOGGING) {
            Log.d("BitmapLoader", "Sync loading bitmaps for photo item " + photo.getHashedPath());
        }

        // The task is built with the two-argument constructor, so it is not in synchronous mode:
        // runTask delivers through finishLoad and then clears its contexts itself.
        if (shouldStartLoad(context, photo, decorModel)) {
            RenderEngine task = new RenderEngine(context, this.config);
            task.runTask(photo, decorModel);
        }
    }

    public final RenderEngine loadAsync(BitmapContext context, PhotoItem photo, ImageRequest decorModel) {
        return loadAsyncWithListener(context, photo, decorModel, null);
    }

    public final RenderEngine loadAsyncWithListener(BitmapContext context, PhotoItem photo, ImageRequest decorModel, TaskCallback listener) {

        RenderEngine task = null;

        if (LOGGING) {
            Log.d("BitmapLoader", "Async loading bitmaps for photo item " + photo.getHashedPath());
        }

        // The returned task stays null when shouldStartLoad declines, so callers must handle a
        // missing task.
        if (shouldStartLoad(context, photo, decorModel)) {
            task = new RenderEngine(context, this.config);
            context.setImageTask(task);
            task.setResultListener(listener);

            if (this.executor == null) {
                task.executeCompat(photo, decorModel);
            } else {
                task.executeOnExecutor(this.executor, photo, decorModel);
            }
        }

        return task;
    }

    /**
     * Returns true to start a new load. With no current task it starts. With more than one live
     * context on the task it starts without cancelling, since the old task still serves the
     * others. With no photo on the task, or the same hashed path and an equal request, it does not
     * start. Otherwise it cancels the old task and starts.
     */
    public static boolean shouldStartLoad(BitmapContext context, PhotoItem photo, ImageRequest decorModel) {

        PhotoHolder task = context.getImageTask();

        if (task != null) {

            PhotoItem caller = task.getPhoto();
            SparseArray<WeakReference<BitmapContext>> ctxRefs = task.getViewRefs();
            int pendingCtxCount = 0;

            // Check whether there are other contexts pending to be loaded
            for (int i = 0; i < ctxRefs.size(); ++i) {
                WeakReference<BitmapContext> ref = ctxRefs.valueAt(i);
                if (ref != null && ref.get() != null) {
                    ++pendingCtxCount;
                }
            }

            if (ctxRefs != null && pendingCtxCount > 1) {
                // Cannot cancel task since other context(s) are registered to it.
                return true;
            }

            if (caller == null || caller.getHashedPath().equals(photo.getHashedPath()) && decorModel.equals(task.getDecorModel())) {
                // No photo on the current task, or the same photo and options are already loading
                return false;
            }

            if (LOGGING) {
                Log.d("BitmapLoader", "Canceling task associated with BitmapLoaderContext " + context.getContextTag());
            }
            task.cancel();
        }

        return true;
    }
}
