/*
 * Base class for Android AsyncTask subclasses that hold their context weakly and report the
 * outcome through listeners. Subclasses implement runInBackground. doInBackground calls it and
 * keeps any exception in error, and onPostExecute then calls onError or onSuccess, each of which
 * notifies the TaskCallback held in resultRef, before calling notifyDone. A cancelled task instead
 * reaches the CancelListener set through setListener. attachedToUi records whether the context
 * given at construction was an Activity or Fragment, and isContextAlive checks it first.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.ref.WeakReference;

public abstract class ContextAsyncTask<Ctx, Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> implements CancelableTask {
    public boolean attachedToUi = false;
    /**
     * Held weakly, so a running task does not keep an Activity or Fragment from being garbage
     * collected; getContext may then return null.
     */
    private WeakReference<Ctx> contextRef;

    private WeakReference<CancelListener> progressRef;
    private WeakReference<TaskCallback> resultRef;
    /**
     * Written on the background thread by doInBackground and read later in onPostExecute; a
     * non-null value sends the outcome to onError instead of onSuccess.
     */
    private Throwable error = null;

    public ContextAsyncTask(Ctx context) {
        this.contextRef = new WeakReference<Ctx>(context);
        if (context instanceof Activity || context instanceof Fragment
                || context instanceof android.support.v4.app.Fragment)
            attachedToUi = true;
    }

    /**
     * Helper for accessing the task's Context.
     */
    @SuppressWarnings("unchecked")
    public final Ctx getContext() {
        return this.contextRef != null ? this.contextRef.get() : null;
    }


    /**
     * Executes the task asynchronously on the thread pool executor where available.
     */
    public final AsyncTask<Params, Progress, Result> executeCompat(Params... params) {
        // From API 11 the shared THREAD_POOL_EXECUTOR lets tasks run in parallel; older versions
        // fall back to plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        } else {
            return execute(params);
        }
    }

    /**
     * A method intended to set the cancel listener for the task.
     */
    public final void setListener(CancelListener cancelable) {
        this.progressRef = new WeakReference<>(cancelable);
    }

    public abstract Result runInBackground(Params... params) throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        Result result = null;
        try {
            // Any exception is printed and kept, and the result stays null, so the failure reaches
            // onError on the main thread instead of ending the worker.
            result = runInBackground(params);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        return result;
    }

    /**
     * Invokes the cancel listener's callback.
     */
    @Override
    protected void onCancelled(Result result) {
        CancelListener cancelable = null;
        if (this.progressRef != null) {
            cancelable = this.progressRef.get();
        }
        if (cancelable != null) {
            cancelable.onCancelled();
        }
    }

    /**
     * Reports the error or the result, then notifies that the task is done.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (error != null) {
            onError(error);
        } else {
            onSuccess(result);
        }
        notifyDone();
    }


    /**
     * Notify the result listener that the task failed with an error.
     */
    public void onError(Throwable error) {
        if (contextRef.get() != null) {
            if (contextRef.get() instanceof UiAware) {
                contextRef.get();
            }
        }
        TaskCallback failListener = null;
        if (resultRef != null) {
            failListener = resultRef.get();
        }
        if (failListener != null) {
            failListener.onFailure();
        }
    }

    public void onSuccess(Result result) {
        TaskCallback resultListener = null;
        if (resultRef != null) {
            resultListener = resultRef.get();
        }
        if (resultListener != null) {
            resultListener.onComplete();
        }
    }

    public void notifyDone() {
        if (resultRef != null) {
            resultRef.get();
        }
    }

    // Returns true when the UI context is gone or finishing.
    @TargetApi(11)
    public final boolean isContextAlive(Object context) {
        // Traced through the checks: a task not attached to UI gives false, a null context gives
        // true, an Activity gives its isFinishing(), a Fragment whose getActivity() is null or
        // finishing gives true, and any other type gives true.
        if (!attachedToUi)
            return false;

        if (context == null)
            return true;

        if (context instanceof Activity)
            return ((Activity) context).isFinishing();
        else if (context instanceof Fragment)
            return ((Fragment) context).getActivity() == null ||
                   ((Fragment) context).getActivity().isFinishing();
        else if (context instanceof android.support.v4.app.Fragment)
            return ((android.support.v4.app.Fragment) context).getActivity() == null ||
                   ((android.support.v4.app.Fragment) context).getActivity().isFinishing();
        return true;
    }


}
