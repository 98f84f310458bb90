package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.photopicker.TumblrOAuthActivity;
import com.zalsavel.fuzel.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Shares an exported collage on Tumblr. Without a stored token it first signs in through
 * TumblrOAuthActivity (OAuth 1.0a), then posts the image as a photo post to the user's primary
 * blog. The app's consumer key, secret and callback URL are settings (string resources).
 */
public class TumblrShare extends BaseLoginManager {
  private static final String TAG = TumblrShare.class.getSimpleName();
  private static final String API_URL = "https://api.tumblr.com/v2";

  /**
   * The share waiting for the sign-in; only the latest one is kept.
   */
  private String pendingPath;
  private String pendingCaption;
  private DoneCallback pendingCallback;

  public TumblrShare(Activity activity) {
    super(activity);
  }

  public static String getConsumerKey() {
    return BaseNABApp.getAppContext().getString(R.string.tumblr_consumer_key);
  }

  public static String getConsumerSecret() {
    return BaseNABApp.getAppContext().getString(R.string.tumblr_consumer_secret);
  }

  public static String getCallbackUrl() {
    return BaseNABApp.getAppContext().getString(R.string.tumblr_callback_url);
  }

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
  protected final SocialProvider getProvider() {
    return SocialProvider.TUMBLR;
  }

  @Override
  protected final Class<?> getActivityClass() {
    return TumblrOAuthActivity.class;
  }

  /**
   * The user's name and primary blog; the blog's address is where photos are posted.
   */
  @Override
  protected final UserProfile fetchUserInfo() throws JSONException {
    JSONObject user = send(new OAuthRequest(Verb.GET, API_URL + "/user/info"))
        .getJSONObject("response").getJSONObject("user");
    UserProfile profile = new UserProfile();
    profile.provider = SocialProvider.TUMBLR;
    profile.username = user.getString("name");
    profile.id = profile.username;
    profile.fullName = profile.username;
    profile.homePage = user.getJSONArray("blogs").getJSONObject(0).getString("url");
    return profile;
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
    new ServiceBuilder().provider(TumblrApi.class).apiKey(getConsumerKey())
        .apiSecret(getConsumerSecret()).callback(getCallbackUrl()).build()
        .signRequest(token, request);
    Response response = request.send();
    if (!response.isSuccessful()) {
      Crashlytics.log(Log.WARN, TAG, "Tumblr answered " + response.getCode() + ": " + response.getBody());
      throw new IllegalStateException(BaseNABApp.getAppContext().getString(R.string.err_tumblr_cannot_share_photo));
    }
    return new JSONObject(response.getBody());
  }

  /**
   * Posts the image, base64-encoded, with its caption as a photo post; the profile is fetched
   * first when the sign-in could not fetch it.
   */
  static final class PostTask extends ContextAsyncTask {
    final TumblrShare owner;
    final String imagePath;
    final String caption;
    final DoneCallback callback;

    PostTask(TumblrShare owner, String imagePath, String caption, DoneCallback callback) {
      super(null);
      this.owner = owner;
      this.imagePath = imagePath;
      this.caption = caption;
      this.callback = callback;
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      if (owner.getUserInfo() == null) {
        owner.saveUserInfo(owner.fetchUserInfo());
      }
      String blog = Uri.parse(owner.getUserInfo().homePage).getHost();
      OAuthRequest request = new OAuthRequest(Verb.POST, API_URL + "/blog/" + blog + "/post");
      request.addBodyParameter("type", "photo");
      request.addBodyParameter("caption", caption == null ? "" : caption);
      request.addBodyParameter("data64", Base64.encodeToString(FileUtils.readBytes(imagePath), Base64.NO_WRAP));
      return owner.send(request);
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
