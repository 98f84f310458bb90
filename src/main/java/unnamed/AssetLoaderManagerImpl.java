/*
 * Loads per-index asset lists for a list of packages on two worker threads and hands the results
 * back on the main thread. startLoading sets the category, packages and extra arguments, resets
 * the cache, callbacks and pending flags, and tells observers that data is ready. load and preload
 * then queue LoadTasks in a priority queue. Each LoadTask picks an AssetLoader by category and
 * posts its list or exception to MessageHandler. The handler drops results from an earlier
 * startLoading by comparing generations, clears the pending flag, caches the list and notifies the
 * index's callback. startLoading must run before load or preload, because it sets the packages
 * list.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssetLoaderManagerImpl implements AssetLoaderManager {
    private static final boolean DEBUG = FeatureFlags.enabled;
    /**
     * Number of indices on each side of the current one that preload keeps loaded and cached.
     */
    private int preloadRadius = 3;

    private String category;
    private List<PFPackage> packages;
    private Object[] args;
    /**
     * Holds lists by package index and is replaced on each startLoading, so lists from earlier
     * runs vanish.
     */
    private SparseArray<List<PhotoSelection>> assetCache;
    /**
     * Weak references, so registering does not keep a callback's owner alive. startLoading resets
     * this map but leaves observers in place.
     */
    private SparseArray<WeakReference<AssetCallback>> callbacks;
    private SparseArray<WeakReference<DataObserver>> observers = new SparseArray<>();
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Bumped by each startLoading and stamped on every LoadTask, so MessageHandler can ignore
     * results from tasks queued before the latest restart.
     */
    private int generation;
    /**
     * Last index passed to preload. MessageHandler caches preloaded results only within
     * preloadRadius of it.
     */
    private int currentIndex;
    /**
     * True while a task for the index is queued or running, so preload does not queue a duplicate.
     */
    private SparseBooleanArray pending;

    private MessageHandler handler;

    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> queue;

    public AssetLoaderManagerImpl() {
        // Lower priority values are taken first, so preload's nearest indices run before farther
        // ones.
        queue    =new PriorityBlockingQueue<>(20, new PriorityComparator());
        // Two fixed threads. Until both exist, tasks go straight to new threads; after that they
        // wait in the priority queue, the only place cancelTask looks.
        executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, queue);
        // Results are handled on the main looper, so cache and callback updates happen on that
        // thread.
        handler = new MessageHandler(Looper.getMainLooper(), this);
    }

    @Override
    public final void startLoading(String category, List<PFPackage> packages, Object... extras) {
        // isLoading reads false while the state below is being replaced.
        running.set(false);

        generation++;
        this.category = category;
        this.packages = packages;
        this.args = extras;
        assetCache = new SparseArray<>();
        callbacks = new SparseArray<>();
        pending = new SparseBooleanArray();

        running.set(true);

        // Keys are copied first, so an observer that registers or unregisters inside onDataReady
        // does not shift the positions being walked.
        int[] indices = new int[observers.size()];

        for (int i = 0; i < observers.size(); i++) {
            indices[i] = observers.keyAt(i);
        }

        for (int index: indices) {
            WeakReference<DataObserver> ref = observers.get(index);
            DataObserver observer = ref == null ? null : ref.get();

            if (observer != null) {
                observer.onDataReady();
            }
        }
    }

    @Override
    public final boolean isLoading() {
        return running.get();
    }

    @Override
    public final void load(int index) {
        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "AssetLoaderManagerImpl", "Calling load(" + index + ")");
        }
        // Priority 0 with preLoading false, so the result is cached wherever the preload window
        // is. No pending or loaded check is made here.
        loadAsset(0, index, false);
    }

    @Override
    public final void preload(int index) {
        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "AssetLoaderManagerImpl", "Calling preload(" + index + ")");
        }
        // With index 5, radius 3 and 12 packages, lists and queued tasks for 0–1 and 9–11 are
        // dropped. Then 5 is queued at priority 0, 4 and 6 at 1, 3 and 7 at 2, and 2 and 8 at 3,
        // skipping any index already loaded or pending.
        currentIndex = index;

        for (int i = 0; i < index - preloadRadius; i++) {
            assetCache.remove(i);
            cancelTask(i);
        }

        for (int i = index + preloadRadius + 1; i < packages.size(); i++) {
            assetCache.remove(i);
            cancelTask(i);
        }

        // When i is 0, ll and rr are the same index. The first loadAsset marks it pending, so the
        // second check skips it.
        for (int i = 0; i <= preloadRadius; i++) {
            int ll = index - i;
            int rr = index + i;

            if (ll >= 0 && ll < packages.size() && !isLoaded(ll) && !isPending(ll)) {
                loadAsset(i, ll, true);
            }

            if (rr >= 0 && rr < packages.size() && !isLoaded(rr) && !isPending(rr)) {
                loadAsset(i, rr, true);
            }
        }
    }

    @Override
    public final List<PhotoSelection> getAssets(int index) {
        // Null before the first startLoading, and for any index not yet loaded or dropped by
        // preload.
        return assetCache == null ? null : assetCache.get(index);
    }

    @Override
    public final boolean isLoaded(int index) {
        return getAssets(index) != null;
    }

    @Override
    public final void registerCallback(int index, AssetCallback callback) {
        // Before the first startLoading there is no map, so the registration is dropped.
        // startLoading also discards earlier registrations.
        if (callbacks != null) {
            callbacks.put(index, new WeakReference<>(callback));
        }
    }

    @Override
    public final void unregisterCallback(int index) {
        if (callbacks != null) {
            callbacks.remove(index);
        }
    }

    @Override
    public final void registerObserver(int index, DataObserver observer) {
        if (observer != null) {
            observers.put(index, new WeakReference<>(observer));
        }
    }

    @Override
    public final void unregisterObserver(int index) {
        observers.remove(index);
    }

    private void loadAsset(int priority, int index, boolean preLoading) {
        if (packages == null) {
            return;
        }
        PFPackage pfp = packages.get(index);

        // Packages that are neither downloaded nor faked are skipped without being marked pending,
        // so they stay unloaded.
        if (pfp == null || !(pfp.isDownloaded() || pfp.isFaked())) {
            return;
        }
        // Marked before execute, so preload calls made before the task reports do not queue it
        // again.
        setPending(index, true);
        LoadTask task = new LoadTask(priority, this, category, index, packages.get(index), preLoading, args);
        // The task takes the current generation, so a later startLoading makes its result stale.
        task.generation = generation;
        executor.execute(task);
    }

    /**
     * Finds only tasks still waiting in the queue; a task a worker has already taken is not
     * reached. The first queued task for the index is removed and its pending flag cleared, so a
     * later preload may queue it again.
     */
    private void cancelTask(int index) {
        Iterator<Runnable> iterator = queue.iterator();

        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            LoadTask task = (LoadTask) runnable;

            if (task.index != index) {
                continue;
            }
            synchronized (AssetLoaderManagerImpl.class) {
                if (task.thread != null) {
                    task.thread.interrupt();
                }
            }
            // Pending is cleared only when the task was still queued; otherwise its result message
            // clears it.
            if (executor.remove(task)) {
                setPending(index, false);
            }

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "AssetLoaderManagerImpl", "Cancelled task at " + index);
            }
            break;
        }
    }

    private boolean isPending(int index) {
        return pending.get(index);
    }

    private void setPending(int index, boolean value) {
        pending.put(index, value);
    }

    private AssetCallback getCallback(int index) {
        WeakReference<AssetCallback> ref = callbacks.get(index);

        return ref == null ? null : ref.get();
    }

    /**
     * Base for queued work, carrying the value PriorityComparator orders by.
     */
    abstract static class PriorityTask implements Runnable {
        int priority;

        protected PriorityTask(int priority) {
            this.priority = priority;
        }
    }

    static final class PriorityComparator<T extends PriorityTask> implements Comparator<T> {
        private PriorityComparator() {
        }

        @Override
        public final int compare(T pt1, T pt2) {
            // Ascending order, so priority 0 sorts ahead of 3. Priorities here run from 0 to
            // preloadRadius, so the subtraction stays small.
            return pt1.priority - pt2.priority;
        }
    }

    static final class LoadTask extends PriorityTask {
        AssetLoaderManagerImpl manager;
        String category;
        int index;
        PFPackage pkg;
        Object[] args;
        /**
         * Set from loadAsset's preLoading flag. It marks a preload result, which is cached only if
         * it is still inside the window.
         */
        boolean forceReload;
        /**
         * Worker thread running the task, set when run starts; cancelTask interrupts it under the
         * class lock.
         */
        Thread thread;
        int generation;

        private LoadTask(int priority, AssetLoaderManagerImpl manager, String category,
                int index, PFPackage pkg, boolean forceReload, Object[] args) {
            super(priority);

            this.manager = manager;
            this.category = category;
            this.index = index;
            this.pkg = pkg;
            this.forceReload = forceReload;
            this.args = args;
        }

        @Override
        public final void run() {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "AssetLoaderManagerImpl", "Running task at " + index);
            }
            thread = Thread.currentThread();

            try {
                AssetLoader loader;

                // Only frame, label, pattern and sticker have loaders. Any other category, or a
                // null one, throws inside the try and ends in an error message.
                switch (category) {
                    case "frame":
                        loader = new FrameItemProvider();
                        break;

                    case "label":
                        loader = new LabelAssetLoader();
                        break;

                    case "pattern":
                        loader = new PatternItemProvider();
                        break;

                    case "sticker":
                        loader = new StickerLoader();
                        break;

                    default:
                        throw new IllegalArgumentException("Could not find loader for " + category);
                }
                List<PhotoSelection> list = loader.load(pkg, args);

                // what 1 means success: arg1 carries the index, arg2 the preload flag as 1 or 0,
                // and obj the list.
                Message msg = Message.obtain(manager.handler, 1, index, forceReload ? 1 : 0, list);
                msg.getData().putInt("generation", generation);
                manager.handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain(manager.handler, 2, index, forceReload ? 1 : 0, e);
                msg.getData().putInt("generation", generation);
                manager.handler.sendMessage(msg);
            }
        }
    }

    static final class MessageHandler extends Handler {
        AssetLoaderManagerImpl manager;

        private MessageHandler(Looper looper, AssetLoaderManagerImpl manager) {
            super(looper);

            this.manager = manager;
        }

        @Override
        public final void handleMessage(Message msg) {
            int index;
            Object obj;
            boolean forceReload;

            // A missing generation reads as 0. Stale messages leave pending untouched; that map
            // was replaced by the newer startLoading.
            if (msg.getData().getInt("generation") != manager.generation) {
                return;
            }

            switch (msg.what) {
                case 1:
                    index = msg.arg1;
                    forceReload = msg.arg2 == 1;
                    obj = msg.obj;

                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, "AssetLoaderManagerImpl", "Task at " + index + " done successfully");
                    }
                    manager.setPending(index, false);

                    // Preload results are kept only within preloadRadius of currentIndex. With
                    // currentIndex 10 and radius 3, a preloaded list for 6 is discarded and one
                    // for 8 is cached. The callback still receives the list either way.
                    if (!forceReload || (index >= manager.currentIndex - manager.preloadRadius && index <= manager.currentIndex + manager.preloadRadius)) {
                        manager.assetCache.put(index, (List<PhotoSelection>) obj);

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "AssetLoaderManagerImpl", "Saved data at " + index);
                        }
                    }
                    AssetCallback callback = manager.getCallback(index);
                    if (callback != null) {
                        callback.onLoaded((List<PhotoSelection>) obj);
                    }
                    break;

                case 2:
                    index = msg.arg1;
                    forceReload = msg.arg2 == 1;
                    Throwable e = (Throwable) msg.obj;

                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, "AssetLoaderManagerImpl", "Task at " + index + " failed" + ": " + e.getMessage());
                    }
                    // Failed lists are not cached, so isLoaded stays false and a later preload
                    // queues the index again.
                    manager.setPending(index, false);
                    callback = manager.getCallback(index);

                    if (callback != null) {
                        callback.onError(e);
                    }
                    break;
            }
        }
    }
}
