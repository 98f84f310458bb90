package unnamed;

/**
 * Receives one page of an album source: the items (albums or photos) and the key of the next
 * page, which is null when there is no further page.
 */
public interface PageResultCallback extends ErrorCallback {
  void onResult(Object result, Object nextPageKey);
}
