/*
 * Thread-safe view matching for a PriorityTask. Under the task's lock, a view is accepted only
 * while the task is pending or running. A view not yet bound to the task takes it over, unless the
 * task has been reclaimed.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class SafeLoadTask extends PriorityTask {
    public SafeLoadTask(TaskHost host, TaskListener listener) {
        super(host, listener);
    }

    @Override
    public final boolean matches(BitmapContext view) {
        boolean match;
        synchronized (this) {
            // A null view always matches.
            if (view == null) {
                match = true;
            } else if (!(this.status == GenericTask.Status.PENDING ||
                    this.status == GenericTask.Status.RUNNING)) {
                match = false;
            } else if (this.contexts == null || this.contexts.get(view.getContextId()) == null ||
                    this.contexts.get(view.getContextId()) == null ||
                    this.contexts.get(view.getContextId()).get() == null ||
                    view.getImageTask() == null ||
                    view.getImageTask().getPhotoIndex() != this.taskId) {
                if (this.reclaimed.get()) {
                    match = false;
                } else {
                    view.setImageTask(this);
                    // Other views are cleared, so the task keeps exactly one context: the newest.
                    this.contexts.clear();
                    this.contexts.put(view.getContextId(), new WeakReference<>(view));
                    match = true;
                }
            } else {
                match = true;
            }
        }
        return match;
    }
}
