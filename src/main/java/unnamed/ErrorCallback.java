package unnamed;

/**
 * The failure half shared by the social callbacks: SocialApi runs a read or a write with its
 * callback seen only as an ErrorCallback, and reports a failed login or permission here.
 */
public interface ErrorCallback {
  void onError(Throwable err);
}
