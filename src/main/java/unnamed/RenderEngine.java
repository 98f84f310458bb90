/*
 * Runs one decode of a photo for a given request and hands the resulting BitmapEntry to each
 * registered context that still points at this task. Contexts are kept as weak references keyed by
 * context id: the constructor and matches add them, while delivery, failure and notifyDone remove
 * them. createDecoder has the photo build a BitmapJob, whose load receives this task as its data
 * source. runTask does a whole run on the calling thread, while runInBackground decodes and
 * onSuccess delivers through finishLoad. Status moves from PENDING to RUNNING, then FINISHED or
 * FAILED, and reset returns it to PENDING.
 */
package unnamed;

import android.util.Log;
import android.util.SparseArray;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

public class RenderEngine extends GenericTask implements DataSource, PhotoHolder {

    /**
     * In synchronous mode, runTask hands results and errors to postResult instead of delivering
     * them, and skips its own finally cleanup.
     */
    protected final boolean synchronous;
    private static String TAG = "BitmapTask";
    private static final boolean LOGGING = LogConfig.enabled;
    protected String taskName;
    public PhotoItem photoItem;
    public ImageRequest loadOptions;
    public BitmapCache recycler;
    protected TaskListener listener;
    protected BitmapJob decoder;
    protected DecodeResult decodeResult;
    /**
     * Passed as allowCache on delivery: when true and no context accepts the entry, the entry is
     * recycled.
     */
    protected boolean cacheResult = true;
    protected byte[] data = null;
    protected SparseArray<WeakReference<BitmapContext>> contexts = new SparseArray<>();
    public TaskHost loaderConfig;

    /**
     * Binds the context to this task at once, so shouldStartLoad sees it as the context's current
     * task.
     */
    public RenderEngine(BitmapContext context, TaskHost loaderConfig, boolean synchronous) {
        super(null);

        if (context != null) {
            context.setImageTask(this);
            contexts.put(context.getContextId(), new WeakReference<>(context));
        }

        this.loaderConfig = loaderConfig;
        this.synchronous = synchronous;
    }

    public RenderEngine(BitmapContext context, TaskHost loaderConfig) {
        this(context, loaderConfig, false);
    }
    public static void releaseEntry(BitmapEntry entry) {
        if (entry != null) {
            entry.recycle();
        }
    }
    /**
     * Fixed at 0. It is the id given to the decoder and reported to the listener.
     */
    @Override
    public int getPhotoIndex() {
        return 0;
    }

    @Override
    public final PhotoItem getPhoto() {
        return this.photoItem;
    }

    @Override
    public final ImageRequest getDecorModel() {
        return this.loadOptions;
    }

    /**
     * Registers the context as a delivery target and reports a match in every case.
     */
    @Override
    public boolean matches(BitmapContext context) {

        if (context != null) {
            contexts.put(context.getContextId(), new WeakReference<>(context));
        }
        return true;
    }

    /**
     * Also asks the context to detach, which for RenderListener drops its task only if that task
     * is still this one.
     */
    public final void removeContext(BitmapContext context) {

        if (context != null) {

            contexts.remove(context.getContextId());
            context.detachTask(this);
        }
    }

    protected void clearContexts() {
        contexts.clear();
    }

    /**
     * Live contexts still bound to this task are collected first, because removeContext edits the
     * array being scanned.
     */
    protected void deliverToContexts(BitmapEntry entry, boolean allowCache) {

        List<BitmapContext> contexts = new ArrayList<>();

        for (int i = 0; i < this.contexts.size(); ++i) {

            BitmapContext context = this.contexts.valueAt(i).get();
            if (context != null && context.getImageTask() == this) {
                contexts.add(context);
            }
        }

        int retainCount = 0;

        for (BitmapContext context : contexts) {

            BitmapEntry argEntry;

            // The first context gets the entry itself, the others get copies
            if (retainCount == 0) {
                argEntry = entry;
            } else {
                argEntry = entry.replicate();
            }

            // retainCount counts only accepted deliveries, so a rejected first context leaves the
            // original entry for the next one. Any acceptance also cancels the final recycle. With
            // three accepting contexts, the first gets the entry and two get replicas.
            if (deliverToContext(argEntry, context)) {
                ++retainCount;
                allowCache = false;
            }

            removeContext(context);
        }

        // allowCache is still true here only when no context accepted the entry.
        if (allowCache) {

            if (LOGGING) {
                Log.d(TAG, "Release entry for task w.o context(s)");
            }

            releaseEntry(entry);
        }
    }

    /**
     * Returns false without side effects when the context has moved on to another task.
     */
    protected boolean deliverToContext(BitmapEntry entry, BitmapContext context) {

        boolean result = false;

        if (context.getImageTask() == this) {

            // This runs before onBitmapEntryLoaded, so the key replaced in a full cache is the
            // context's old key from getBitmapRef, swapped for the new entry's key.
            if (recycler != null && recycler.isFull()) {
                recycler.replaceEntry(context.getBitmapRef(), entry.cacheKey);
            }

            logResult(entry);

            // Records the request's target size on the photo before the context sees the entry.
            photoItem.setOriginalSize(loadOptions.targetSize);
            context.onBitmapEntryLoaded(photoItem.getId(), loadOptions.sizeIndex, loadOptions.targetSize, entry);
            result = true;
        }

        return result;
    }

    protected final void logResult(BitmapEntry entry) {

        if (LOGGING) {

            if (loadOptions.targetSize != null) {
                Log.d(TAG, "Decoded original size: (" + loadOptions.targetSize.width + ", " + loadOptions.targetSize.height + ")");
            } else {
                Log.w(TAG, "Failed to decode bitmap's original size");
            }

            if (entry != null && entry.bitmap != null) {
                Log.d(TAG, "Decoded bitmap with actual size: (" + entry.bitmap.getWidth() + ", " + entry.bitmap.getHeight() + ")");
            } else {
                Log.w(TAG, "Bitmap is null");
            }
        }
    }
    
    /**
     * Throws when the task is already running or finished. PENDING and any other status, such as
     * FAILED, proceed. params holds the photo, the request, and an optional Boolean cacheResult.
     */
    public Object runTask(Object... params) {

        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed  and hasn't been reset");
                default:
                    break;
            }
        }

        status = Status.RUNNING;
        this.photoItem = (PhotoItem) params[0];
        this.loadOptions = (ImageRequest) params[1];

        if (params.length > 2) {
            this.cacheResult = (Boolean) params[2];
        }

        BitmapEntry entry = null;
        try {
            // The memory entry the decoder exposes becomes the recycler that deliverToContext
            // uses.
            this.decoder = createDecoder(photoItem, this.loadOptions);
            this.recycler = this.decoder.getFirstMemEntry();
            entry = (BitmapEntry) this.decoder.load(this);
            if (synchronous) {
                postResult(entry);
            } else {
                finishLoad(entry);
            }
        } catch (Exception e) {

            if (synchronous) {
                this.exception = e;
                postResult(entry);
            } else {
                this.onError(e);
            }

            // Returns whatever entry was decoded before the exception, or null if load itself
            // failed.
            return entry;
        } finally {

            // For non-synchronous runs, contexts are cleared and status set to FINISHED even after
            // onError set FAILED.
            if (!synchronous) {

                notifyDone();
                status = Status.FINISHED;

                // The listener hears the task id after cleanup, after a failure as well as after a
                // success.
                if (listener != null) {
                    listener.onProgress(getPhotoIndex());
                }
            }
        }

        return entry;
    }

    @Override
    public Object runInBackground(Object[] args) throws Exception {
        return loadBitmap(args);
    }

    @Override
    public final void onSuccess(Object result) {
        finishLoad((BitmapEntry) result);
    }

    /**
     * Chooses cancel or post-execute handling, then marks the task FINISHED and notifies the
     * listener, like runTask's non-synchronous cleanup.
     */
    @Override
    protected final void finish(Object result) {
        BitmapEntry entry = (BitmapEntry) result;

        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(entry);
        }

        status = Status.FINISHED;

        if (listener != null) {
            listener.onProgress(getPhotoIndex());
        }
    }

    /**
     * Returns a snapshot list of the references, any of which may already be cleared.
     */
    public final Collection<WeakReference<BitmapContext>> getContextRefs() {
        Collection<WeakReference<BitmapContext>> collection = new ArrayList<>();
        for (int i = 0; i < this.contexts.size(); ++i) {
            WeakReference<BitmapContext> ref = this.contexts.valueAt(i);
            collection.add(ref);
        }

        return collection;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Same setup and decode as runTask but without status checks or delivery; runInBackground
     * calls it.
     */
    public BitmapEntry loadBitmap(Object... params) throws Exception {

        this.photoItem = (PhotoItem) params[0];
        this.loadOptions = (ImageRequest) params[1];

        if (params.length > 2) {
            this.cacheResult = (Boolean) params[2];
        }

        this.decoder = createDecoder(photoItem, this.loadOptions);
        this.recycler = this.decoder.getFirstMemEntry();
        return (BitmapEntry) this.decoder.load(this);
    }

    /**
     * The photo creates the job from the request and this task's host, and the job takes
     * getPhotoIndex as its id.
     */
    protected BitmapJob createDecoder(PhotoItem photo, ImageRequest decorModel) throws Exception {
        BitmapJob thumbnailDecoder = (BitmapJob) photo.createTask(decorModel, this.loaderConfig);
        thumbnailDecoder.setTaskId(getPhotoIndex());
        return thumbnailDecoder;
    }

    /**
     * A cancelled task recycles its entry instead of delivering it. A null entry is neither
     * delivered nor passed to the parent's onSuccess.
     */
    private void finishLoad(BitmapEntry entry) {

        if (this.isCancelled()) {
            releaseEntry(entry);
            entry = null;
        }

        if (entry != null) {
            deliverToContexts(entry, this.cacheResult);
            super.onSuccess(entry);
        }
    }

    @Override
    public void onError(Throwable e) {

        // Marks the task FAILED first and releases the decoder. It then tells each live context
        // still bound to this task about the failure and detaches it, before the parent's handling
        // runs.
        this.status = Status.FAILED;
        if (this.decoder != null) {
            this.decoder.release();
        }

        if (LOGGING) {
            Log.w(TAG, e.getMessage() != null ? e.getMessage() : "Failed to run BitmapTask!");
            e.printStackTrace();
        }

        // With logging on, this records the target size state and a null bitmap.
        logResult((BitmapEntry) null);

        List<BitmapContext> contexts = new ArrayList<>();

        for (int i = 0; i < this.contexts.size(); ++i) {

            BitmapContext context = this.contexts.valueAt(i).get();
            if (context != null && context.getImageTask() == this) {
                contexts.add(context);
            }
        }

        for (BitmapContext context : contexts) {
            context.onLoadFailed(this.photoItem.getId(), this.loadOptions.sizeIndex, e);
            removeContext(context);
        }

        super.onError(e);
    }

    /**
     * Drops every context before the parent is told the task is done, so a later deliverToContexts
     * finds no one.
     */
    @Override
    public final void notifyDone() {

        clearContexts();

        super.notifyDone();
    }

    @Override
    public final SparseArray<WeakReference<BitmapContext>> getViewRefs() {
        return this.contexts;
    }

    public interface TaskListener {

        void onProgress(int taskId);
        void onError(int taskId, Throwable throwable);
    }

    /**
     * Clears the stored exception and returns to PENDING, so runTask accepts another run.
     */
    public void reset() {
        this.exception = null;
        this.status = Status.PENDING;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public final byte[] getBytes() {
        return data;
    }

    public final void setDecodeResult(DecodeResult result) {
        this.decodeResult = result;
    }

    @Override
    public final DecodeResult getTransform() {
        return decodeResult;
    }

    /**
     * Records the photo and request before queuing, so getPhoto and getDecorModel, which
     * shouldStartLoad reads, answer while the task waits.
     */
    @Override
    public final GenericTask<Void, Object, Integer, BitmapEntry> executeOnExecutor(Executor executor, Object... args) {
        photoItem = (PhotoItem) args[0];
        this.loadOptions = (ImageRequest) args[1];
        return super.executeOnExecutor(executor, args);
    }

    @Override
    public final GenericTask<Void, Object, Integer, BitmapEntry> executeCompat(Object... args) {
        photoItem = (PhotoItem) args[0];
        this.loadOptions = (ImageRequest) args[1];
        return super.executeCompat(args);
    }
}
