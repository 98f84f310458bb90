/*
 * Supplies the Twitter-specific steps that OAuthShare calls: the provider and OAuth activity for
 * sign-in, a scribe service built from the string-resource credentials, a profile read from
 * verify_credentials, and a multipart image upload whose whole body is built in memory before
 * sending.
 */
package unnamed;

import android.app.Activity;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.photopicker.TwitterOAuthActivity;
import com.zalsavel.fuzel.app.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Shares an exported collage on Twitter. Without a stored token it first signs in through
 * TwitterOAuthActivity (OAuth 1.0a), then posts the image with its caption. The app's consumer
 * key, secret and callback URL are settings (string resources); App hands the key and secret to
 * ParseTwitterUtils too.
 */
public class TwitterShare extends OAuthShare {
  private static final String API_URL = "https://api.twitter.com/1.1";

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
    // id_str and screen_name are read with getString, which throws JSONException when they are
    // missing; name uses optString and becomes an empty string instead.
    profile.id = me.getString("id_str");
    profile.fullName = me.optString("name");
    profile.username = me.getString("screen_name");
    profile.homePage = "https://twitter.com/" + profile.username;
    return profile;
  }

  @Override
  protected final OAuthService getService() {
    return new ServiceBuilder().provider(TwitterApi.class).apiKey(getConsumerKey())
        .apiSecret(getConsumerSecret()).callback(getCallbackUrl()).build();
  }

  @Override
  protected final int getShareErrorMessage() {
    return R.string.err_twitter_cannot_share_photo;
  }

  /**
   * Posts the image and caption as one multipart status update.
   */
  @Override
  protected final JSONObject post(String imagePath, String caption) throws Exception {
    // The timestamp makes the boundary differ between calls; the boundary must not appear inside
    // the caption or image bytes, or the body would be split there.
    String boundary = "----collage" + System.currentTimeMillis();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The text parts are UTF-8: first the status field with the caption (empty when null), then
    // the header of the media[] part, followed directly by the raw JPEG bytes.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\n"
        + (caption == null ? "" : caption) + "\r\n--" + boundary
        + "\r\nContent-Disposition: form-data; name=\"media[]\"; filename=\"collage.jpg\""
        + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
    body.write(FileUtils.readBytes(imagePath));
    // The trailing "--" marks the end of the multipart body.
    body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

    OAuthRequest request = new OAuthRequest(Verb.POST, API_URL + "/statuses/update_with_media.json");
    // The header repeats the same boundary so the server can split the payload into its parts.
    request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    request.addPayload(body.toByteArray());
    return send(request);
  }
}
