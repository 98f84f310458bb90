/*
 * Contract for a task that takes a cancel listener and reports whether it was cancelled.
 */
package unnamed;

public interface CancelableTask {
    void setListener(CancelListener cancelable);
    boolean isCancelled();
}
