/*
 * Holds the executor and the reusable objects that PriorityTaskPool draws on when it starts tasks.
 * runningTasks maps a task id to the callable submitted for it, and its size is what the pool
 * checks against maxThreads. PriorityTaskPool.onTaskDone moves a finished task, its callable and
 * its loader into the idle lists. obtainTask and dispatchFrom take from those lists before
 * creating new objects. The pool reads and writes these fields directly rather than through
 * methods.
 */
package unnamed;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PriorityTaskDispatcher
{
    static final boolean DEBUG = LogConfig.enabled;
    final int maxThreads;
    ThreadPool executor;
    private TaskHost source;
    /**
     * When true, a non-urgent task with no matching live context waits whenever any other task is
     * running.
     */
    boolean delayNonUrgent = true;
    SparseArray<TaskCallable> runningTasks = new SparseArray<>();
    List<PriorityTask> idleTasks;
    List<BitmapJob> idleLoaders;
    List<TaskCallable> idleCallables;
    /**
     * Counts consecutive dispatch attempts of tasks without a matching live context. dispatchFrom
     * resets it when a task has such a context, and drops tasks once it passes 4 (urgent) or 50
     * (non-urgent).
     */
    int discardCount;
    PriorityTaskPool pool;

    PriorityTaskDispatcher(final int maxThreads, final TaskHost source, final PriorityTaskPool pool) {
        this.maxThreads = maxThreads;
        this.executor = new ThreadPool(this.maxThreads);
        this.source = source;
        this.idleTasks = new ArrayList<PriorityTask>();
        this.idleLoaders = new ArrayList<BitmapJob>();
        this.idleCallables = new ArrayList<TaskCallable>();
        this.pool = pool;
        this.discardCount = 0;
    }

    /**
     * True when any live context referenced by the task currently shows an image task with the
     * same photo index.
     */
    static boolean hasRunningDuplicate(final LoadableTask loadableTask) {
        final SparseArray<WeakReference<BitmapContext>> viewRefs = loadableTask.getViewRefs();
        if (viewRefs != null) {
            for (int i = 0; i < viewRefs.size(); ++i) {
                final WeakReference<BitmapContext> weakReference = viewRefs.valueAt(i);
                if (weakReference != null) {
                    if (weakReference.get() != null) {
                        final PhotoHolder imageTask = weakReference.get().getImageTask();
                        if (imageTask != null && imageTask.getPhotoIndex() == loadableTask.getPhotoIndex()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns a queued PhotoLoadTask into a runnable PriorityTask, reusing an idle one when one is
     * available. reset runs first, then the queued task's id, page, position, options, photo and
     * priority are copied in.
     */
    final PriorityTask obtainTask(final PhotoLoadTask photoLoadTask) {
        PriorityTask priorityTask;
        if (this.idleTasks.size() > 0) {
            priorityTask = this.idleTasks.remove(0);
        }
        else {
            SafeLoadTask safeLoadTask = new SafeLoadTask(this.source, this.pool.getTaskCallback());
            safeLoadTask.setData(new byte[16384]);
            safeLoadTask.setDecodeResult((this.source != null) ? this.source.getDisplayer() : null);
            priorityTask = safeLoadTask;
        }
        priorityTask.reset();
        priorityTask.taskId = photoLoadTask.id;
        priorityTask.page = photoLoadTask.pageIndex;
        priorityTask.index = photoLoadTask.sizeLevel;
        priorityTask.loadOptions = photoLoadTask.size;
        priorityTask.photoItem = photoLoadTask.photo;
        priorityTask.setPriority(photoLoadTask.getPriority());
        final SparseArray<WeakReference<BitmapContext>> viewRefs = photoLoadTask.getViewRefs();
        if (viewRefs != null) {
            for (int i = 0; i < viewRefs.size(); ++i) {
                final WeakReference<BitmapContext> weakReference = viewRefs.valueAt(i);
                if (weakReference != null) {
                    if (weakReference.get() != null) {
                        final PhotoHolder imageTask = weakReference.get().getImageTask();
                        // Re-attaches only contexts still showing this photo index, so views that
                        // moved on to other photos are left alone.
                        if (imageTask != null && imageTask.getPhotoIndex() == priorityTask.taskId) {
                            priorityTask.matches(weakReference.get());
                        }
                    }
                }
            }
        }
        BitmapJob bitmapJob;
        // Reuses an idle loader when one exists. Otherwise a new one is created from the
        // task's photo.
        if (this.idleLoaders.size() > 0) {
            bitmapJob = this.idleLoaders.remove(0);
        }
        else {
            bitmapJob = (BitmapJob) priorityTask.getPhoto().createTask(priorityTask.getDecorModel(), this.source);
        }
        // source must be non-null by this point, since its transformer is read without a check.
        bitmapJob.setMemCache(this.source.getTransformer());
        priorityTask.setLoader(bitmapJob);
        return priorityTask;
    }

    final boolean isIdle() {
        // An empty runningTasks is what lets a pending stop complete.
        return this.runningTasks.size() == 0;
    }

    static final class TaskCallable implements Callable<Object>
    {
        PriorityTask task;

        TaskCallable(final PriorityTask task) {
            this.task = task;
        }

        @Override
        public final Object call() throws Exception {
            // Runs on an executor thread. The task field is reassigned when a callable is reused,
            // so it runs whatever task it held when it was submitted.
            return this.task.runTask(task.photoItem, task.loadOptions);
        }
    }
}
