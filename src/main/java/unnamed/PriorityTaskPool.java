/*
 * Schedules photo-loading tasks by pager page and hands them to the PriorityTaskDispatcher's
 * thread pool. Each page has a TaskHeap bucket in queues, ordered by priority. indexMap and
 * recycled let a repeated request for the same page position reuse its task id and task object.
 * Callers start the pool, fill buckets through obtainTask and insertTask, then call dispatch.
 * dispatch first spends fixed budgets on the current, next and previous page, then takes the
 * nearest non-empty page within preloadRange, with up to maxThreads tasks running. onTaskDone and
 * onTaskFailed free slots, redispatch or requeue, and complete a pending stop.
 */
package unnamed;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PriorityTaskPool
{
    private static final boolean DEBUG = LogConfig.enabled;

    /**
     * Upper bound on dispatcher.runningTasks; dispatch stops filling once it is reached.
     */
    protected final int maxThreads;
    /**
     * Checked by every queueing and dispatching method; while it is false they do nothing, or
     * return null or 0.
     */
    protected AtomicBoolean running;
    protected RecycledTasks recycled;
    protected PageIndex indexMap;
    /**
     * False while the opening page budgets are still being spent; once true, dispatch switches to
     * the nearest-page search.
     */
    protected boolean firstRoundDone = false;
    /**
     * Opening budgets per page. The *Remaining counters count down as tasks leave the current,
     * next and previous page, and are refilled from these values on a page change.
     */
    protected int currentQuota;
    protected int prevQuota;
    protected int nextQuota;
    protected int currentRemaining;
    protected int prevRemaining;
    protected int nextRemaining;
    protected int currentPage;
    /**
     * How many pages away from the current one the later search looks. With 2 and current page 3,
     * it visits pages 3, 4, 2, 5 and 1.
     */
    protected int preloadRange = 2;
    protected PoolListener poolListener;
    protected PriorityTaskDispatcher dispatcher;
    /**
     * One bucket per page, indexed by page number; null until start.
     */
    protected List<TaskHeap> queues;
    protected RenderEngine.TaskListener taskCallback;
    protected TaskHost source;
    /**
     * 1 means stopped, 0 started, and 2 a stop requested while tasks still run.
     */
    protected int state;

    public PriorityTaskPool(final PoolListener poolListener, final RenderEngine.TaskListener taskCallback, final int maxThreads, final TaskHost taskHost) {
        this.source = taskHost;
        this.dispatcher = new PriorityTaskDispatcher(maxThreads, this.source, this);
        this.running = new AtomicBoolean(false);
        this.currentPage = 0;
        this.firstRoundDone = false;
        this.currentQuota = 3;
        this.nextQuota = 2;
        this.prevQuota = 2;
        this.currentRemaining = this.currentQuota;
        this.nextRemaining = this.nextQuota;
        this.prevRemaining = this.prevQuota;
        this.poolListener = poolListener;
        this.taskCallback = taskCallback;
        this.state = 1;
        this.maxThreads = maxThreads;
        this.recycled = new RecycledTasks();
        this.indexMap = new PageIndex();
    }

    public final TaskHost getSource() {
        return this.source;
    }

    private static TaskHeap createBucket(final int n, final int n2) {
        return new TaskHeap(n, n2);
    }

    /**
     * Discards all buckets and creates n empty ones, so pages used afterwards must lie in 0..n-1.
     * firstRoundDone is cleared, but currentPage and the remaining counters are not touched here.
     */
    public final void start(final int n) {
        if (DEBUG) {
            Log.d("PriorityTaskPool", "Starting TaskPool...");
        }
        synchronized (this) {
            this.running.set(true);
            this.queues = new ArrayList<TaskHeap>();
            for (int i = 0; i < n; ++i) {
                this.queues.add(createBucket(i, 0));
            }
            this.firstRoundDone = false;
            this.state = 0;
        }
    }

    /**
     * Swaps in a new bucket for page n, passing n2 as the second TaskHeap argument. Tasks still
     * queued there are dropped, but their indexMap entries remain.
     */
    public final void resetBucket(final int n, final int n2) {
        synchronized (this) {
            if (this.running.get()) {
                this.queues.set(n, createBucket(n, n2));
            }
        }
    }

    /**
     * Only clears the flag. Running tasks continue, while dispatch, insertTask and obtainTask do
     * nothing until resume.
     */
    public final void pause() {
        synchronized (this) {
            this.running.set(false);
        }
    }

    public final void resume() {
        synchronized (this) {
            this.running.set(true);
            this.dispatch();
        }
    }

    /**
     * Empties the queues at once. If tasks are still running, state 2 defers the stop notification
     * until onTaskDone sees the dispatcher idle.
     */
    public final void stop() {
        synchronized (this) {
            if (DEBUG) {
                Log.d("PriorityTaskPool", "Stopping TaskPool...");
            }
            this.running.set(false);
            if (this.queues != null) {
                this.queues.clear();
            }
            if (this.dispatcher != null) {
                if (this.dispatcher.isIdle()) {
                    this.onPoolStopped();
                }
                else {
                    if (DEBUG) {
                        Log.d("PriorityTaskPool", "Waiting for running tasks to cancel...");
                    }
                    this.state = 2;
                }
            }
        }
    }

    public final LoadableTask obtainTask(final int n, final int n2, final BitmapContext bitmapContext, final PhotoItem photoItem, final ImageRequest imageRequest) {
        return this.findOrCreateTask(n, n2, bitmapContext, photoItem, imageRequest, true);
    }

    /**
     * b enables the running-task check. indexMap turns a page and position into a task id, so the
     * same photo slot keeps its id across requests.
     */
    private LoadableTask findOrCreateTask(final int n, final int n2, final BitmapContext bitmapContext, final PhotoItem photoItem, final ImageRequest imageRequest, final boolean b) {
        if (this.running.get()) {
            synchronized (this) {
                final SparseIntArray sparseIntArray = this.indexMap.byPage.get(n);
                int value;
                if (sparseIntArray != null) {
                    value = sparseIntArray.get(n2);
                }
                else {
                    value = -1;
                }
                // SparseIntArray.get yields 0 for a missing key, so only ids above 0 count as
                // known.
                if (b && value > 0) {
                    final PriorityTaskDispatcher.TaskCallable taskCallable = this.dispatcher.runningTasks.get(value);
                    PriorityTask task = null;
                    if (taskCallable != null) {
                        task = taskCallable.task;
                    }
                    // A running task that already serves, or has just accepted, this context makes
                    // a new queue entry unnecessary, so null is returned and callers queue
                    // nothing.
                    if (task != null && task.matches(bitmapContext)) {
                        return null;
                    }
                }
                TaskHeap taskHeap = this.queues.get(n);
                if (taskHeap == null) {
                    // A missing bucket is created with 500 as the second argument. List.add
                    // inserts it at n and shifts later entries up by one.
                    this.queues.add(n, createBucket(n, 500));
                    taskHeap = this.queues.get(n);
                }
                LoadableTask loadableTask = taskHeap.tasksById.get(n2);
                // A task already queued in the bucket wins. Otherwise a dequeued PhotoLoadTask
                // kept in recycled is revived with the new photo and size, and its recycled entry
                // is removed either way.
                if (value > 0 && loadableTask == null) {
                    final RecycledTasks recycled = this.recycled;
                    loadableTask = recycled.byTaskId.get(value);
                    if (loadableTask != null) {
                        loadableTask.setPhoto(photoItem);
                        loadableTask.setSize(imageRequest);
                    }
                    recycled.byTaskId.remove(value);
                }
                // Only a brand-new task gets its photo index recorded in indexMap for this page
                // and position.
                if (loadableTask == null) {
                    loadableTask = new PhotoLoadTask(n, n2, bitmapContext, source, photoItem, imageRequest);
                    final PageIndex indexMap = this.indexMap;
                    SparseIntArray sparseIntArray2 = indexMap.byPage.get(n);
                    if (sparseIntArray2 == null) {
                        sparseIntArray2 = new SparseIntArray();
                        indexMap.byPage.put(n, sparseIntArray2);
                    }
                    sparseIntArray2.put(n2, loadableTask.getPhotoIndex());
                }
                // Attaches the context, if any, to whichever task is returned.
                loadableTask.matches(bitmapContext);
                return loadableTask;
            }
        }
        return null;
    }

    /**
     * Only an actual page change restarts the opening round. Moving to page 4 refills the budgets,
     * so the next dispatch takes up to 3 tasks from page 4, then 2 from page 5, then 2 from page
     * 3.
     */
    public final void setCurrentPage(final int n) {
        synchronized (this) {
            if (this.currentPage != n) {
                this.currentPage = n;
                this.firstRoundDone = false;
                this.currentRemaining = this.currentQuota;
                this.nextRemaining = this.nextQuota;
                this.prevRemaining = this.prevQuota;
            }
        }
    }

    /**
     * n becomes the priority, and larger values sit nearer the heap root. The task's page must
     * already have a bucket.
     */
    public final void insertTask(final LoadableTask loadableTask, final int n) {
        if (this.running.get()) {
            synchronized (this) {
                final TaskHeap taskHeap = this.queues.get(loadableTask.getPageIndex());
                // A task already queued under this position is only re-prioritised in place. The
                // positions value is read minus one, so a missing entry (0) gives -1 and the task
                // is left as it is.
                if (taskHeap.tasksById.get(loadableTask.getSizeLevel()) != null) {
                    final int get = taskHeap.positions.get(loadableTask.getPhotoIndex()) - 1;
                    if (get >= 0 && get < taskHeap.size) {
                        loadableTask.setPriority(n);
                        // Picks the sift direction by comparing with the parent at (get-1)/2. For
                        // get 0, Java truncates -1/2 to 0, so the root is compared with itself,
                        // now holding priority n, and sifts down. For get 5 the parent is slot 2.
                        if ((get - 1) / 2 < 0 || taskHeap.heap.get((get - 1) / 2).getPriority() >= n) {
                            taskHeap.siftDown(get);
                        }
                        else {
                            taskHeap.siftUp(get);
                        }
                    }
                }
                else {
                    loadableTask.setPriority(n);
                    taskHeap.tasksById.put(loadableTask.getSizeLevel(), loadableTask);
                    taskHeap.setPosition(loadableTask.getPhotoIndex(), taskHeap.size);
                    // New tasks go into the first free slot, growing the list and capacity when it
                    // is full, then sift up from the end.
                    if (taskHeap.size < taskHeap.capacity) {
                        taskHeap.heap.set(taskHeap.size, loadableTask);
                    }
                    else {
                        taskHeap.heap.add(loadableTask);
                        ++taskHeap.capacity;
                    }
                    ++taskHeap.size;
                    taskHeap.siftUp(taskHeap.size - 1);
                }
            }
        }
    }

    /**
     * Starts queued tasks until maxThreads are running. Until the opening round is done, it spends
     * the current, next and previous page budgets in that order. After that it repeatedly takes
     * the nearest non-empty page within preloadRange.
     */
    public final void dispatch() {
        if (this.running.get()) {
            synchronized (this) {
                if (!this.firstRoundDone) {
                    if (DEBUG) {
                        Log.d("PriorityTaskPool", "Running first round...");
                    }
                    boolean firstRoundDone = true;
                    boolean dispatched = true;
                    // Take maxThreads 2 and five tasks on the current page: this dispatches two,
                    // leaves currentRemaining at 1 and stops. A later call sends the third, and
                    // only then moves on to the next page.
                    while (this.dispatcher.runningTasks.size() < this.maxThreads && this.currentRemaining > 0) {
                        final TaskHeap currentBucket = this.currentBucket();
                        if (currentBucket == null) {
                            firstRoundDone = false;
                            break;
                        }
                        // An empty current page forfeits the rest of its budget so the round can
                        // move on.
                        if (currentBucket.peek() == null) {
                            this.currentRemaining = 0;
                            break;
                        }
                        dispatched = this.dispatchFrom(currentBucket);
                        // A task left in the queue, or a stopped pool, keeps the round open, and
                        // the counters carry over to the next call.
                        if (!dispatched) {
                            firstRoundDone = false;
                            break;
                        }
                        --this.currentRemaining;
                    }
                    Label_0233: {
                        if (dispatched && this.currentRemaining <= 0) {
                            // On the last page there is no next bucket, so its budget is simply
                            // zeroed.
                            if (this.nextBucket() == null) {
                                this.nextRemaining = 0;
                            }
                            else {
                                while (this.dispatcher.runningTasks.size() < this.maxThreads && this.nextRemaining > 0) {
                                    final TaskHeap nextBucket = this.nextBucket();
                                    if (nextBucket.peek() == null) {
                                        this.nextRemaining = 0;
                                        break;
                                    }
                                    dispatched = this.dispatchFrom(nextBucket);
                                    if (!dispatched) {
                                        firstRoundDone = false;
                                        break Label_0233;
                                    }
                                    --this.nextRemaining;
                                }
                            }
                            if (this.nextRemaining <= 0) {
                                if (this.previousBucket() == null) {
                                    this.prevRemaining = 0;
                                }
                                else {
                                    while (this.dispatcher.runningTasks.size() < this.maxThreads && this.prevRemaining > 0) {
                                        final TaskHeap previousBucket = this.previousBucket();
                                        if (previousBucket.peek() == null) {
                                            this.prevRemaining = 0;
                                            break;
                                        }
                                        dispatched = this.dispatchFrom(previousBucket);
                                        if (!dispatched) {
                                            firstRoundDone = false;
                                            break Label_0233;
                                        }
                                        --this.prevRemaining;
                                    }
                                }
                                // The opening round counts as done only once all three counters
                                // have reached zero.
                                if (this.currentRemaining != 0 || this.prevRemaining != 0 || this.nextRemaining != 0) {
                                    firstRoundDone = false;
                                }
                            }
                            else {
                                firstRoundDone = false;
                            }
                        }
                        else {
                            firstRoundDone = false;
                        }
                    }
                    this.firstRoundDone = firstRoundDone;
                    if (this.firstRoundDone && DEBUG) {
                        Log.d("PriorityTaskPool", "Finish first round.");
                    }
                }
                if (this.firstRoundDone) {
                    boolean b = true;
                    Label_outer:
                    while (this.dispatcher.runningTasks.size() < this.maxThreads && b) {
                        // Search outward from the current page for the nearest bucket with a pending task.
                        int i = 0;
                        boolean exhausted = false;
                        while (true) {
                            TaskHeap taskHeap;
                            if (!exhausted) {
                                final int n4 = this.currentPage + i;
                                // Tries currentPage + i before currentPage - i; with i = 0, both
                                // checks look at the current page.
                                if (n4 >= this.queues.size() || (taskHeap = this.queues.get(n4)) == null || taskHeap.peek() == null) {
                                    final int n5 = this.currentPage - i;
                                    if (n5 < 0 || (taskHeap = this.queues.get(n5)) == null || taskHeap.peek() == null) {
                                        ++i;
                                        // Stops widening once i passes preloadRange, or both
                                        // directions run off the list.
                                        exhausted = !(i <= this.preloadRange
                                                && (this.currentPage + i < this.queues.size() || this.currentPage - i >= 0));
                                        continue;
                                    }
                                }
                            }
                            else {
                                taskHeap = null;
                            }
                            if (taskHeap != null) {
                                // The outer loop continues only while the chosen bucket actually
                                // dispatched or dropped a task.
                                b = this.dispatchFrom(taskHeap);
                                break;
                            }
                            break Label_outer;
                        }
                    }
                }
            }
        }
    }

    final RenderEngine.TaskListener getTaskCallback() {
        return this.taskCallback;
    }

    /**
     * n is the finished task's id. The task, its callable and its loader go to the dispatcher's
     * idle lists for reuse before the slot is freed; an unknown id only clears the slot.
     */
    final void onTaskDone(final int n) {
        final PriorityTaskDispatcher dispatcher = this.dispatcher;
        // dispatcher.pool is this pool, so this is the same lock that dispatch and stop hold.
        synchronized (dispatcher.pool) {
            final PriorityTaskDispatcher.TaskCallable taskCallable = dispatcher.runningTasks.get(n);
            if (taskCallable != null) {
                dispatcher.idleTasks.add(taskCallable.task);
                dispatcher.idleCallables.add(taskCallable);
                dispatcher.idleLoaders.add(taskCallable.task.getLoader());
            }
            dispatcher.runningTasks.remove(n);
        }
        synchronized (this) {
            // Completes a deferred stop once the last running task has reported.
            if (this.dispatcher.isIdle() && this.state == 2) {
                this.onPoolStopped();
            }
        }
        boolean b;
        if (this.source != null) {
            b = this.source.isPaused();
        }
        else {
            b = true;
        }
        // Dispatches more only when source reports isPaused() true, or when there is no source.
        // Otherwise queued tasks wait for a later dispatch, such as the one resume or release
        // triggers.
        if (b) {
            this.dispatch();
            return;
        }
        if (DEBUG) {
            Log.w("PriorityTaskPool", "Resources temporarily not available. Not dispatch tasks immediately.");
        }
    }

    /**
     * Handles only an AbortException. The failed run is looked up by id in runningTasks, which
     * must still hold it, and its page, position, contexts, photo and options are used to requeue
     * the load.
     */
    final void onTaskFailed(final int n, final Throwable t) {
        final PriorityTaskDispatcher dispatcher = this.dispatcher;
        if (t instanceof AbortException) {
            final PriorityTask failedTask = dispatcher.runningTasks.get(n).task;
            final PriorityTaskPool pool = dispatcher.pool;
            final int page = failedTask.page;
            final int sizeLevel = failedTask.index;
            final SparseArray<WeakReference<BitmapContext>> viewRefs = failedTask.getViewRefs();
            final PhotoItem photoItem = failedTask.photoItem;
            final ImageRequest loadOptions = failedTask.loadOptions;
            // Read before the retry is created, so the retry gets a priority one below that value.
            final int bucketSize = pool.getBucketSize(page);
            // Skips the running-task check, which would find the failed task itself and, with a
            // null context, always return null.
            final LoadableTask retryTask = pool.findOrCreateTask(page, sizeLevel, null, photoItem, loadOptions, false);
            if (retryTask != null) {
                if (viewRefs != null) {
                    for (int i = 0; i < viewRefs.size(); ++i) {
                        final WeakReference<BitmapContext> weakReference = viewRefs.valueAt(i);
                        if (weakReference != null) {
                            if (weakReference.get() != null) {
                                final PhotoHolder imageTask = weakReference.get().getImageTask();
                                // Moves over only contexts still showing this photo index.
                                if (imageTask != null && imageTask.getPhotoIndex() == retryTask.getPhotoIndex()) {
                                    retryTask.matches(weakReference.get());
                                }
                            }
                        }
                    }
                }
                pool.insertTask(retryTask, bucketSize - 1);
            }
        }
    }

    /**
     * Returns topPriority() of the page's bucket, or 0 when not running; an out-of-range page
     * falls back to the current page's bucket.
     */
    public final int getBucketSize(int topPriority) {
        if (!this.running.get()) {
            return 0;
        }
        synchronized (this) {
            TaskHeap taskHeap;
            if (topPriority >= 0 && topPriority < this.queues.size()) {
                taskHeap = this.queues.get(topPriority);
            }
            else {
                taskHeap = this.currentBucket();
            }
            topPriority = taskHeap.topPriority();
            return topPriority;
        }
    }

    /**
     * Finishes a stop. state returns to 1, the source's onStart is called, and the id map and
     * recycled tasks are cleared so later requests get new tasks. Then the listener is told.
     */
    private void onPoolStopped() {
        if (PriorityTaskPool.DEBUG) {
            Log.d("PriorityTaskPool", "TaskPool stopped.");
        }
        this.state = 1;
        if (this.source != null) {
            this.source.onStart();
        }
        this.recycled.byTaskId.clear();
        this.indexMap.byPage.clear();
        if (this.poolListener != null) {
            this.poolListener.onPoolStopped();
        }
    }

    /**
     * currentPage must index an existing entry of queues.
     */
    private TaskHeap currentBucket() {
        synchronized (this) {
            return this.queues.get(this.currentPage);
        }
    }

    /**
     * Null on the last page; previousBucket likewise returns null on page 0.
     */
    private TaskHeap nextBucket() {
        synchronized (this) {
            TaskHeap taskHeap;
            if (this.currentPage + 1 < this.queues.size()) {
                taskHeap = this.queues.get(this.currentPage + 1);
            }
            else {
                taskHeap = null;
            }
            return taskHeap;
        }
    }

    private TaskHeap previousBucket() {
        synchronized (this) {
            TaskHeap taskHeap;
            if (this.currentPage - 1 >= 0) {
                taskHeap = this.queues.get(this.currentPage - 1);
            }
            else {
                taskHeap = null;
            }
            return taskHeap;
        }
    }

    /**
     * Tries to start the root task of one bucket. Returns true when the root was dispatched or
     * dropped, and so removed from the heap. Returns false when it stays queued, the bucket is
     * empty or the pool is not running.
     */
    private boolean dispatchFrom(final TaskHeap taskHeap) {
        if (!this.running.get()) {
            return false;
        }
        final LoadableTask peek = taskHeap.peek();
        final PriorityTaskDispatcher dispatcher = this.dispatcher;
        // 0: dispatched, 1: discarded, anything else: left in the queue.
        int n;
        Label_0333: {
            if (peek != null) {
                if (dispatcher.runningTasks.size() > dispatcher.maxThreads) {
                    throw new IllegalStateException("There are more running tasks than  the maximum thread pool size.");
                }
                // All threads are busy, so the task stays queued.
                if (dispatcher.runningTasks.size() == dispatcher.maxThreads) {
                    n = 2;
                    break Label_0333;
                }
                if (!PriorityTaskDispatcher.hasRunningDuplicate(peek)) {
                    ++dispatcher.discardCount;
                    // A non-urgent task with no matching context waits whenever another task is
                    // running.
                    if (dispatcher.delayNonUrgent && !peek.isUrgent() && dispatcher.runningTasks.size() > 0) {
                        if (PriorityTaskDispatcher.DEBUG) {
                            Log.d("PriorityTaskDispatcher", "PriorityTask#" + peek.getPhotoIndex() + " with priority " + peek.getPriority() + " delayed.");
                        }
                        n = 2;
                        break Label_0333;
                    }
                    // Past 4 such attempts for urgent tasks, or 50 for non-urgent ones, the task
                    // leaves the queue without running. Only a task with a matching context resets
                    // the count, so later unmatched tasks are dropped too.
                    if ((peek.isUrgent() && dispatcher.discardCount > 4) || (!peek.isUrgent() && dispatcher.discardCount > 50)) {
                        if (PriorityTaskDispatcher.DEBUG) {
                            Log.d("PriorityTaskDispatcher", "PriorityTask#" + peek.getPhotoIndex() + " with priority " + peek.getPriority() + " discarded.");
                        }
                        n = 1;
                        break Label_0333;
                    }
                }
                else {
                    dispatcher.discardCount = 0;
                }
                PriorityTask obtainTask;
                // Queued PhotoLoadTasks are converted into pooled PriorityTasks; any other queued
                // object must already be a PriorityTask and runs as it is.
                if (peek instanceof PhotoLoadTask) {
                    obtainTask = dispatcher.obtainTask((PhotoLoadTask)peek);
                }
                else {
                    obtainTask = (PriorityTask)peek;
                }
                PriorityTaskDispatcher.TaskCallable taskCallable;
                if (dispatcher.idleCallables.size() > 0) {
                    taskCallable = dispatcher.idleCallables.remove(0);
                    taskCallable.task = obtainTask;
                }
                else {
                    taskCallable = new PriorityTaskDispatcher.TaskCallable(obtainTask);
                }
                // Registered under its task id before submission, so onTaskDone and onTaskFailed
                // can find it and the thread count includes it.
                dispatcher.runningTasks.put(obtainTask.taskId, taskCallable);
                dispatcher.executor.executor.submit(taskCallable);
                if (PriorityTaskDispatcher.DEBUG) {
                    Log.d("PriorityTaskDispatcher", "PriorityTask#" + obtainTask.taskId + " with priority " + obtainTask.getPriority() + " dispatched. ThreadPool_size: " + dispatcher.runningTasks.size());
                    n = 0;
                }
                else {
                    n = 0;
                }
            }
            else {
                n = -1;
            }
        }
        boolean b;
        if (n != 0 && n != 1) {
            b = false;
        }
        else {
            // Pops the root. The last element moves to slot 0, its position is updated and it
            // sifts down, then the old root's position and bucket entries are removed.
            if (taskHeap.size > 0) {
                final LoadableTask loadableTask = taskHeap.heap.get(0);
                taskHeap.heap.set(0, taskHeap.heap.get(taskHeap.size - 1));
                taskHeap.heap.set(taskHeap.size - 1, null);
                --taskHeap.size;
                if (taskHeap.size > 0) {
                    taskHeap.setPosition(taskHeap.heap.get(0).getPhotoIndex(), 0);
                    taskHeap.siftDown(0);
                }
                taskHeap.tasksById.remove(loadableTask.getSizeLevel());
                taskHeap.positions.delete(loadableTask.getPhotoIndex());
            }
            final RecycledTasks recycled = this.recycled;
            // A dequeued PhotoLoadTask loses its contexts and is kept by photo index, so
            // findOrCreateTask can revive it for the same slot.
            if (peek instanceof PhotoLoadTask) {
                ((PhotoLoadTask)peek).viewRefs.clear();
                recycled.byTaskId.put(peek.getPhotoIndex(), peek);
            }
            b = true;
        }
        return b;
    }

    /**
     * Per page, maps a position to the task id assigned there; cleared when the pool stops.
     */
    public static final class PageIndex
    {
        SparseArray<SparseIntArray> byPage;

        PageIndex() {
            this.byPage = new SparseArray<>();
        }
    }

    /**
     * Holds dequeued PhotoLoadTasks by task id until findOrCreateTask reuses them.
     */
    public static final class RecycledTasks
    {
        SparseArray<LoadableTask> byTaskId;

        RecycledTasks() {
            this.byTaskId = new SparseArray<>();
        }
    }

    /**
     * Told once a stop has completed, either at once or after the last running task finishes.
     */
    public interface PoolListener
    {
        void onPoolStopped();
    }
}
