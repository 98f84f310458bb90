package unnamed;

/**
 * Marks a task context that shows the task's state in its UI; ContextAsyncTask and GenericTask
 * check for it when a task fails.
 */
public interface UiAware {
}
