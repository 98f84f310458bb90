package unnamed;

/**
 * Result listener for UploadTask: success once the collage saves, otherwise the thrown error.
 */
public interface UploadCallback {
  void onSuccess();
  void onError(Throwable throwable);
}
