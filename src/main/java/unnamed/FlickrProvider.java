/*
 * Reads a signed-in Flickr account's profile, photo sets and set photos, each through call(),
 * which builds the OAuth service from the string-resource settings, signs the request with
 * getToken() and turns any answer whose stat is not "ok" into an IOException. getProvider and
 * getActivityClass hand the base class the provider id and the sign-in activity. Albums arrive as
 * one list with a null next key, while photos are paged by page number.
 */
package unnamed;

import android.app.Activity;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.photopicker.FlickrOAuthActivity;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.FlickrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Flickr as a photo source. Sign-in runs in FlickrOAuthActivity (OAuth 1.0); the photo sets and
 * their photos come from Flickr's REST API in signed requests. The app's key, secret and callback
 * URL are settings (string resources).
 */
public class FlickrProvider extends ShareProviderBase {
  private static final String REST_URL = "https://api.flickr.com/services/rest";
  /**
   * Photos asked per request. With 250 photos in a set Flickr reports 3 pages, so the keys run
   * null, 2, 3, then null.
   */
  private static final int PAGE_SIZE = 100;

  public FlickrProvider(Activity activity) {
    super(activity);
  }

  /**
   * The app's consumer key.
   */
  public static String getApiKey() {
    return BaseNABApp.getAppContext().getString(R.string.flickr_api_key);
  }

  public static String getClientSecret() {
    return BaseNABApp.getAppContext().getString(R.string.flickr_api_secret);
  }

  public static String getRedirectUri() {
    return BaseNABApp.getAppContext().getString(R.string.flickr_callback_url);
  }

  @Override
  protected final SocialProvider getProvider() {
    return SocialProvider.FLICKR;
  }

  @Override
  protected final Class<?> getActivityClass() {
    return FlickrOAuthActivity.class;
  }

  /**
   * Calls a REST method signed with the stored token and returns its JSON answer, or throws with
   * Flickr's error message.
   */
  final JSONObject call(String method, String... params) throws Exception {
    // The service is built again on every call, so no OAuth state is kept between requests.
    OAuthService service = new ServiceBuilder().provider(FlickrApi.class).apiKey(getApiKey())
        .apiSecret(getClientSecret()).callback(getRedirectUri()).build();
    OAuthRequest request = new OAuthRequest(Verb.GET, REST_URL);
    request.addQuerystringParameter("method", method);
    request.addQuerystringParameter("format", "json");
    // Asks for bare JSON rather than JSON wrapped in a callback function, so the body parses
    // directly as a JSONObject.
    request.addQuerystringParameter("nojsoncallback", "1");
    // Extra params are read as name and value pairs. An odd trailing entry has no partner and is
    // skipped; three strings give one pair.
    for (int i = 0; i + 1 < params.length; i += 2) {
      request.addQuerystringParameter(params[i], params[i + 1]);
    }
    service.signRequest(getToken(), request);
    JSONObject json = new JSONObject(request.send().getBody());
    // A missing stat reads as the empty string and also throws.
    if (!"ok".equals(json.optString("stat"))) {
      throw new IOException(json.optString("message", "Flickr request failed"));
    }
    return json;
  }

  @Override
  protected final UserProfile fetchUserInfoRemote() throws Exception {
    JSONObject user = call("flickr.test.login").getJSONObject("user");
    UserProfile profile = new UserProfile();
    profile.provider = SocialProvider.FLICKR;
    profile.id = user.getString("id");
    // username is an object whose text sits under "_content", and fullName takes the same text.
    profile.username = user.getJSONObject("username").getString("_content");
    profile.fullName = profile.username;
    return profile;
  }

  @Override
  protected final MutablePair<List<Album>, Object> fetchAlbums() throws Exception {
    // The extra asks for each set's cover thumbnail URL, read as url_q below.
    JSONArray sets = call("flickr.photosets.getList", "primary_photo_extras", "url_q")
        .getJSONObject("photosets").getJSONArray("photoset");
    List<Album> albums = new ArrayList<>();
    for (int i = 0; i < sets.length(); i++) {
      JSONObject set = sets.getJSONObject(i);
      Album album = new Album(Album.AlbumType.FLICKR);
      album.setId(set.getString("id"));
      album.setName(set.getJSONObject("title").getString("_content"));
      album.setServerPhotoCount(set.optInt("photos", 0));
      // Flickr gives these dates in seconds.
      album.setCreatedTime(set.optLong("date_create") * 1000);
      album.setUpdatedTime(set.optLong("date_update") * 1000);
      JSONObject primary = set.optJSONObject("primary_photo_extras");
      if (primary != null && primary.has("url_q")) {
        album.setThumbnail(new UriImage(primary.getString("url_q")));
      }
      albums.add(album);
    }
    // Every set comes in this one response, so the null key ends album paging.
    return new MutablePair<>(albums, null);
  }

  /**
   * The page key is the next page number; null after the last page.
   */
  @Override
  protected final MutablePair<List<PhotoItem>, Object> fetchPhotos(Album album, Object key) throws Exception {
    // A non-null key must be an Integer, as fetchPhotos itself returns, or the cast throws
    // ClassCastException.
    int page = key == null ? 1 : (Integer) key;
    JSONObject set = call("flickr.photosets.getPhotos", "photoset_id", album.getId(),
        "extras", "url_q,url_l,url_o", "per_page", String.valueOf(PAGE_SIZE), "page", String.valueOf(page))
        .getJSONObject("photoset");
    JSONArray list = set.getJSONArray("photo");
    List<PhotoItem> photos = new ArrayList<>();
    for (int i = 0; i < list.length(); i++) {
      JSONObject photo = list.getJSONObject(i);
      // Without url_q the thumbnail is null, and with no url_l or url_o the full URL is null as
      // well.
      String thumb = photo.optString("url_q", null);
      // Small photos have no large size: the original, then the thumbnail, stand in.
      String full = photo.optString("url_l", photo.optString("url_o", thumb));
      photos.add(new UriImage(full, thumb));
    }
    // A missing page count counts as 1 and ends paging. Page 2 of 3 gives key 3, and page 3 gives
    // null.
    Object nextKey = page < set.optInt("pages", 1) ? Integer.valueOf(page + 1) : null;
    return new MutablePair<>(photos, nextKey);
  }
}
