package unnamed;

/**
 * Tells the end of an action that has no result of its own, such as sharing a photo: onSuccess,
 * or onError with the failure.
 */
public interface DoneCallback extends ErrorCallback {
  void onSuccess();
}
