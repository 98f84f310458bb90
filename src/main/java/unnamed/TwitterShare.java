package unnamed;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.photopicker.TwitterOAuthActivity;
import com.zalsavel.fuzel.app.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Shares an exported collage on Twitter. Without a stored token it first signs in through
 * TwitterOAuthActivity (OAuth 1.0a), then posts the image with its caption. The app's consumer
 * key, secret and callback URL are settings (string resources); App hands the key and secret to
 * ParseTwitterUtils too.
 */
public class TwitterShare extends BaseLoginManager {
  private static final String TAG = TwitterShare.class.getSimpleName();
  private static final String API_URL = "https://api.twitter.com/1.1";

  /**
   * The share waiting for the sign-in; only the latest one is kept.
   */
  private String pendingPath;
  private String pendingCaption;
  private DoneCallback pendingCallback;

  public TwitterShare(Activity activity) {
    super(activity);
  }

  public static String getConsumerKey() {
    return BaseNABApp.getAppContext().getString(R.string.twitter_consumer_key);
  }

  public static String getConsumerSecret() {
    return BaseNABApp.getAppContext().getString(R.string.twitter_consumer_secret);
  }

  public static String getCallbackUrl() {
    return BaseNABApp.getAppContext().getString(R.string.twitter_callback_url);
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
    return SocialProvider.TWITTER;
  }

  @Override
  protected final Class<?> getActivityClass() {
    return TwitterOAuthActivity.class;
  }

  @Override
  protected final UserProfile fetchUserInfo() throws JSONException {
    JSONObject me = send(new OAuthRequest(Verb.GET, API_URL + "/account/verify_credentials.json"));
    UserProfile profile = new UserProfile();
    profile.provider = SocialProvider.TWITTER;
    profile.id = me.getString("id_str");
    profile.fullName = me.optString("name");
    profile.username = me.getString("screen_name");
    profile.homePage = "https://twitter.com/" + profile.username;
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
    new ServiceBuilder().provider(TwitterApi.class).apiKey(getConsumerKey())
        .apiSecret(getConsumerSecret()).callback(getCallbackUrl()).build()
        .signRequest(token, request);
    Response response = request.send();
    if (!response.isSuccessful()) {
      Crashlytics.log(Log.WARN, TAG, "Twitter answered " + response.getCode() + ": " + response.getBody());
      throw new IllegalStateException(BaseNABApp.getAppContext().getString(R.string.err_twitter_cannot_share_photo));
    }
    return new JSONObject(response.getBody());
  }

  /**
   * Posts the image and caption as one multipart status update.
   */
  static final class PostTask extends ContextAsyncTask {
    final TwitterShare owner;
    final String imagePath;
    final String caption;
    final DoneCallback callback;

    PostTask(TwitterShare owner, String imagePath, String caption, DoneCallback callback) {
      super(null);
      this.owner = owner;
      this.imagePath = imagePath;
      this.caption = caption;
      this.callback = callback;
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      String boundary = "----collage" + System.currentTimeMillis();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\n"
          + (caption == null ? "" : caption) + "\r\n--" + boundary
          + "\r\nContent-Disposition: form-data; name=\"media[]\"; filename=\"collage.jpg\""
          + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
      body.write(FileUtils.readBytes(imagePath));
      body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

      OAuthRequest request = new OAuthRequest(Verb.POST, API_URL + "/statuses/update_with_media.json");
      request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
      request.addPayload(body.toByteArray());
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
