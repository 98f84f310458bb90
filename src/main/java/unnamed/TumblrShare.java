package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.photopicker.TumblrOAuthActivity;
import com.zalsavel.fuzel.app.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Shares an exported collage on Tumblr. Without a stored token it first signs in through
 * TumblrOAuthActivity (OAuth 1.0a), then posts the image as a photo post to the user's primary
 * blog. The app's consumer key, secret and callback URL are settings (string resources).
 */
public class TumblrShare extends OAuthShare {
  private static final String API_URL = "https://api.tumblr.com/v2";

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
  protected final OAuthService getService() {
    return new ServiceBuilder().provider(TumblrApi.class).apiKey(getConsumerKey())
        .apiSecret(getConsumerSecret()).callback(getCallbackUrl()).build();
  }

  @Override
  protected final int getShareErrorMessage() {
    return R.string.err_tumblr_cannot_share_photo;
  }

  /**
   * Posts the image, base64-encoded, with its caption as a photo post; the profile is fetched
   * first when the sign-in could not fetch it.
   */
  @Override
  protected final JSONObject post(String imagePath, String caption) throws Exception {
    if (getUserInfo() == null) {
      saveUserInfo(fetchUserInfo());
    }
    String blog = Uri.parse(getUserInfo().homePage).getHost();
    OAuthRequest request = new OAuthRequest(Verb.POST, API_URL + "/blog/" + blog + "/post");
    request.addBodyParameter("type", "photo");
    request.addBodyParameter("caption", caption == null ? "" : caption);
    request.addBodyParameter("data64", Base64.encodeToString(FileUtils.readBytes(imagePath), Base64.NO_WRAP));
    return send(request);
  }
}
