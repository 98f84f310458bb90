/*
 * Callback pair signalling completion or failure, with neither method carrying the result or the
 * error.
 */
package unnamed;

public interface TaskCallback<Result> {
     public void onComplete();
     public void onFailure();
}
