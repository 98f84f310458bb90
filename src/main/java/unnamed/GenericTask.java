/*
 * Runs a subclass's runInBackground off the calling thread and reports the outcome on the main
 * looper. Execution hands a FutureTask wrapping a WorkerCallable to an executor. The worker
 * catches exceptions into exception and posts its result through the shared MainHandler, whose
 * handleMessage calls finish. finish routes to onCancelled or onPostExecute, which picks onError
 * or onSuccess from exception, and then marks the task FINISHED. The static executors and the
 * handler are shared by every task, while listeners and the context are held only through weak
 * references.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs runInBackground on an executor and delivers the outcome through MainHandler. A task may be
 * started only once unless it is FAILED.
 */
public abstract class GenericTask<Ctx, Params, Progress, Result> implements CancelableTask,
        Cancelable<Params> {

    /**
     * One handler on the main looper, shared by every task; message what 1 carries a finished
     * TaskMessage.
     */
    private static final MainHandler handler;
    /**
     * Volatile, so a write from one thread is seen by execute called on another.
     */
    private static volatile Executor defaultExecutor;
    private static final ThreadFactory threadFactory;
    private static final BlockingQueue<Runnable> workQueue;
    public static final int MAXIMUM_POOL_SIZE;
    public static final Executor THREAD_POOL_EXECUTOR;
    public static final int CPU_COUNT;
    public static final int CORE_POOL_SIZE;
    public static final Executor CACHED_EXECUTOR;
    public static final Executor SERIAL_EXECUTOR;
    public static final Executor QUEUED_EXECUTOR;

    // Public statuses
    public volatile Status status;
    /**
     * Set by runCatching on the worker thread and read by onPostExecute on the main thread; a
     * non-null value selects onError.
     */
    public Throwable exception;

    // Private flags
    private final AtomicBoolean cancelled;
    /**
     * Set first thing in the worker's call, so done() can tell whether the worker already posted a
     * result and so avoid posting a second one.
     */
    private final AtomicBoolean taskInvoked;

    // Protected references and flags
    protected boolean attachedToUi;
    protected WeakReference<Ctx> contextRef;
    /**
     * Listener notified when the task is cancelled.
     */
    protected WeakReference<CancelListener> progressRef;
    protected WeakReference<TaskCallback> resultRef;

    public static void prepareHandler() {
        // Touching the handler forces the static initializer to run, which creates MainHandler on
        // the main Looper.
        handler.getLooper();
    }

    static {
        // Pool sizes follow the core count: with 4 processors, CORE_POOL_SIZE is 5 and
        // MAXIMUM_POOL_SIZE is 9.
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
        CORE_POOL_SIZE = CPU_COUNT + 1;
        MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
        // Counter starting at 1, so the threads are named "GenericTask #1", "GenericTask #2" and
        // so on.
        final AtomicInteger counter = new AtomicInteger(1);
        threadFactory = new ThreadFactory() { // Anonymous
            public final Thread newThread(Runnable r) {
                return new Thread(r, "GenericTask #" + counter.getAndIncrement());
            }
        };
        // A ThreadPoolExecutor adds threads beyond the core size only once this 128-slot queue is
        // full. When the queue is full and the maximum thread count is reached, the default policy
        // rejects further tasks with RejectedExecutionException.
        workQueue = new LinkedBlockingQueue<Runnable>(128);
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1L,
                TimeUnit.SECONDS, workQueue, threadFactory);
        CACHED_EXECUTOR = Executors.newCachedThreadPool();
        // SERIAL_EXECUTOR and QUEUED_EXECUTOR are separate instances, each with its own queue, so
        // tasks on one never wait for the other; both run their tasks on THREAD_POOL_EXECUTOR.
        SERIAL_EXECUTOR = new GenericTask.SerialExecutor((byte) 0);
        QUEUED_EXECUTOR = new GenericTask.SerialExecutor((byte) 0);
        handler = new GenericTask.MainHandler();
        // The default is an unbounded cached pool, so execute and executeCompat never wait in a
        // queue.
        defaultExecutor = CACHED_EXECUTOR;
    }

    /**
     * Runs on the executor thread. It marks the task invoked, drops to thread priority 10
     * (Android's background priority), runs the subclass work with exceptions captured, and then
     * posts the result to the main thread.
     */
    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        public final Result call() throws Exception {
            taskInvoked.set(true);
            android.os.Process.setThreadPriority(10);
            Result result = runCatching(this.params);
            return GenericTask.this.postResult(result);
        }
    };


    /**
     * Lifecycle: executeWithExecutor moves PENDING to RUNNING, and finish moves RUNNING to
     * FINISHED.
     */
    public enum Status {
        PENDING,
        RUNNING,
        FAILED,
        FINISHED
    }

    @TargetApi(9)
    static final class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks;
        Runnable active;

        private SerialExecutor() {
            this.tasks = new ArrayDeque<>();
        }

        SerialExecutor(byte b) {
            this();
        }

        public final synchronized void execute(final Runnable r) {
            this.tasks.offer(new Runnable() {
                public final void run() {
                    try {
                        r.run();
                    } finally {
                        SerialExecutor.this.scheduleNext();
                    }
                }
            });
            // Starts the chain only when nothing is active; otherwise the running wrapper's
            // finally block picks up this entry later.
            if (this.active == null) {
                this.scheduleNext();
            }
        }

        protected final synchronized void scheduleNext() {
            // poll returns null on an empty queue, which resets active to null so the next execute
            // starts the chain again.
            if ((this.active = (Runnable) this.tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(this.active);
            }
        }
    }

    /**
     * Carries the params that executeWithExecutor stores before the future is submitted.
     */
    abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;

        private WorkerCallable() {
        }

        WorkerCallable(byte b) {
            this();
        }
    }

    /**
     * done() runs once the future completes, fails or is cancelled.
     */
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        protected final void done() {
            try {
                // If the worker never ran, for example because it was cancelled before it started,
                // nothing has been posted yet. A result is posted here so that finish still runs
                // on the main thread. get() on a cancelled future throws CancellationException,
                // which posts null below.
                if (!GenericTask.this.taskInvoked.get()) {
                    GenericTask.this.postResult(this.get());
                }
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
                // A failure inside call that escapes runCatching surfaces here and is rethrown
                // unchecked with its cause.
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                if (!GenericTask.this.taskInvoked.get()) {
                    GenericTask.this.postResult(null);
                }

            }

        }
    };

    /**
     * Sends message what 1 holding this task and the result; handleMessage passes data[0] to
     * finish. Returning the result lets call() use it as the future's value.
     */
    public final Result postResult(Result result) {
        handler.sendMessage(handler.obtainMessage(1, new TaskMessage(this, result)));

        return result;
    }

    // Lifecycle

    public GenericTask() {
        this.status = Status.PENDING;
        this.cancelled = new AtomicBoolean();
        this.taskInvoked = new AtomicBoolean();
        this.attachedToUi = false;
    }

    public GenericTask(Ctx context) {
        this();
        exception = null;
        contextRef = new WeakReference<>(context);
        if (context instanceof Activity || context instanceof Fragment
                || context instanceof android.support.v4.app.Fragment) {
            attachedToUi = true;
        }
    }

    protected void onPreExecute() {
    }

    protected static void finishQueued() {
    }

    // CancelationListener

    public final void setListener(CancelListener cancelable) {
        this.progressRef = new WeakReference<>(cancelable);
    }

    /**
     * Requests the task to stop.
     */
    public final boolean cancel() {
        // The flag is set before the future is cancelled, so finish reports cancellation even if
        // the worker had already completed. cancel(true) interrupts the worker thread if it is
        // running, and returns false if the future is already done.
        this.cancelled.set(true);
        return this.future.cancel(true);
    }

    /**
     * Returns whether this task was canceled.
     */
    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    /**
     * Helper for accessing the task's Context.
     */
    @SuppressWarnings("unchecked")
    public final Ctx getContext() {
        return contextRef != null ? contextRef.get() : null;
    }


    /**
     * Starts the task on the default executor.
     *
     * @param params The parameters of the task.
     * @throws IllegalStateException If the task is already running or has already been executed.
     */
    public final GenericTask<Ctx, Params, Progress, Result> execute(Params... params) {
        return executeWithExecutor(defaultExecutor, params);
    }

    /**
     * Executes the task asynchronously on the default executor.
     */
    public GenericTask<Ctx, Params, Progress, Result> executeCompat(Params... params) {
        // Both branches end at executeWithExecutor with defaultExecutor, since execute does the
        // same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return executeWithExecutor(defaultExecutor, params);
        } else {
            return execute(params);
        }
    }

    public GenericTask<Ctx, Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        return executeWithExecutor(executor, params);
    }

    private GenericTask<Ctx, Params, Progress, Result> executeWithExecutor(Executor executor, Params... params) {
        // RUNNING and FINISHED throw; FAILED falls through to default and is allowed to run again.
        if (this.status != Status.PENDING) {
            switch (this.status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been " + "executed (a task can be executed only once)");
                default:
                    break;
            }
        }

        // The order matters: onPreExecute runs on the calling thread before the future is
        // submitted, and params must be stored before submission so the worker can read them.
        this.status = Status.RUNNING;
        onPreExecute();
        this.worker.params = params;
        executor.execute(this.future);
        return this;
    }

    @SuppressWarnings("unchecked")
    protected void finish(Result result) {
        if (this.isCancelled()) {
            this.onCancelled();
        } else {
            onPostExecute(result);
        }
        this.status = Status.FINISHED;
    }

    public Result runInBackground(Params... params) throws Exception {
        return null;
    }


    /**
     * An exception is printed and stored in exception, and the method returns null instead of
     * throwing.
     */
    protected final Result runCatching(Params... params) {
        Result result = null;
        try {
            result = runInBackground(params);
        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }
        return result;

    }

    /**
     * Runs on UI thread if task was canceled. Invoke progressListeners' callback.
     */
    public final void onCancelled() {
        CancelListener cancelable = null;
        if (this.progressRef != null) {
            cancelable = this.progressRef.get();
        }
        if (cancelable != null) {
            cancelable.onCancelled();
        }
    }


    /**
     * Runs on UI Thread. Invoke resultListener's onError or onSuccess
     * to notify listener these events.
     *
     * @param result The result of the task.
     */
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Result result) {
        // A stored exception takes precedence over the result.
        if (this.exception != null) {
            onError(this.exception);
        } else {
            onSuccess(result);
        }
        notifyDone();
    }

    /**
     * Runs on UI Thread. Notify resultListeners that tasks successfully is done.
     */
    public void onSuccess(Result result) {
      
        TaskCallback resultListener = null;
        if (this.resultRef != null) {
            resultListener = this.resultRef.get();
        }

        if (resultListener != null) {
            resultListener.onComplete();
        }

    }

    /**
     * Notify the result listener that the task failed with an error.
     */
    public void onError(Throwable exception) {
        if (contextRef != null && contextRef.get() != null) {
            if (contextRef.get() instanceof UiAware) {
                contextRef.get();
            }
        }

        TaskCallback failListener = null;
        if (this.resultRef != null) {
            failListener = this.resultRef.get();
        }

        if (failListener != null) {
            failListener.onFailure();
        }
    }

    public void notifyDone() {
        if (this.resultRef != null) {
            this.resultRef.get();
        }
    }

    /**
     * A method intended to set listener callback for the task.
     */
    public final void setResultListener(TaskCallback listener) {
        // A null listener is ignored, and any previous listener is kept.
        if (listener != null) {
            this.resultRef = new WeakReference<>(listener);
        }
    }

    /**
     * postResult passes one value, so data holds exactly one element, the result.
     */
    static final class TaskMessage<Data> {
        final GenericTask task;
        final Data[] data;

        TaskMessage(GenericTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread wherever the handler is
     * constructed.
     */
    public static final class MainHandler extends Handler {
        protected MainHandler() {
            super(Looper.getMainLooper());
        }

        public final void handleMessage(Message msg) {
            GenericTask.TaskMessage taskMsg = (GenericTask.TaskMessage) msg.obj;
            switch (msg.what) {
                // Completion message: finish receives the single result in data[0].
                case 1:
                    taskMsg.task.finish(taskMsg.data[0]);

                    break;
                case 2:
                    GenericTask.finishQueued();
                default:
                    break;
            }

        }
    }
}
