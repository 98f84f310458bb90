package unnamed;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.oauth.OAuthService;

/**
 * Shares an exported collage with a provider whose sign-in runs in one of the app's OAuth 1.0a
 * activities (TwitterShare, TumblrShare). Without a stored token the share waits for the sign-in,
 * then posts; a failed or cancelled sign-in is reported to the share's callback.
 */
public abstract class OAuthShare extends BaseLoginManager {
  private static final String TAG = OAuthShare.class.getSimpleName();

  /**
   * The share waiting for the sign-in; only the latest one is kept.
   */
  private String pendingPath;
  private String pendingCaption;
  private DoneCallback pendingCallback;

  protected OAuthShare(Activity activity) {
    super(activity);
  }

  /**
   * The provider's OAuth service, with the app's consumer key, secret and callback URL.
   */
  protected abstract OAuthService getService();

  /**
   * The message of a request the provider refused.
   */
  protected abstract int getShareErrorMessage();

  /**
   * Posts the image with its caption; runs off the main thread.
   */
  protected abstract JSONObject post(String imagePath, String caption) throws Exception;

  public final void share(String imagePath, String caption, DoneCallback callback) {
    if (isLoggedIn()) {
      new PostTask(this, imagePath, caption, callback).executeCompat();
    } else {
      pendingPath = imagePath;
      pendingCaption = caption;
      pendingCallback = callback;
      startLogin();
    }
  }

  @Override
  protected final void onLoginSuccess() {
    DoneCallback callback = pendingCallback;
    pendingCallback = null;
    if (callback != null) {
      new PostTask(this, pendingPath, pendingCaption, callback).executeCompat();
    }
  }

  @Override
  protected final void onLoginError(Throwable err) {
    DoneCallback callback = pendingCallback;
    pendingCallback = null;
    if (callback != null) {
      callback.onError(err != null ? err : ErrorFactory.createFromResource(R.string.err_unknown));
    }
  }

  @Override
  protected final void onLoginCancelled() {
    onLoginError(ErrorFactory.createFromResource(R.string.err_user_cancelled_login));
  }

  /**
   * Signs the request with the stored token and returns the JSON answer; an HTTP error throws
   * with the share error message.
   */
  final JSONObject send(OAuthRequest request) throws JSONException {
    getService().signRequest(token, request);
    Response response = request.send();
    if (!response.isSuccessful()) {
      Crashlytics.log(Log.WARN, TAG, getProvider().name() + " answered " + response.getCode() + ": " + response.getBody());
      throw new IllegalStateException(BaseNABApp.getAppContext().getString(getShareErrorMessage()));
    }
    return new JSONObject(response.getBody());
  }

  /**
   * Posts the image and its caption off the main thread and answers the share's callback.
   */
  static final class PostTask extends ContextAsyncTask {
    final OAuthShare owner;
    final String imagePath;
    final String caption;
    final DoneCallback callback;

    PostTask(OAuthShare owner, String imagePath, String caption, DoneCallback callback) {
      super(null);
      this.owner = owner;
      this.imagePath = imagePath;
      this.caption = caption;
      this.callback = callback;
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      return owner.post(imagePath, caption);
    }

    @Override
    public final void onSuccess(Object result) {
      super.onSuccess(result);
      callback.onSuccess();
    }

    @Override
    public final void onError(Throwable err) {
      super.onError(err);
      callback.onError(err);
    }
  }
}
