package unnamed;

/**
 * Told when the task it was handed to (CancelableTask.setListener) is cancelled.
 */
public interface CancelListener {
    void onCancelled();
}
