package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.photopicker.InstagramOAuthActivity;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;

/**
 * Instagram as a photo source and a share target. Sign-in runs in InstagramOAuthActivity (OAuth
 * 2.0); the account's photos come from the Instagram API as one album, page by page. The app's
 * client id, secret and redirect URI are settings (string resources).
 */
public class InstagramProvider extends ShareProviderBase {
  private static final String API_URL = "https://api.instagram.com/v1";

  final WeakReference<Activity> activityRef;

  public InstagramProvider(Activity activity) {
    super(activity);
    activityRef = new WeakReference<>(activity);
  }

  public static String getClientId() {
    return BaseNABApp.getAppContext().getString(R.string.instagram_client_id);
  }

  public static String getClientSecret() {
    return BaseNABApp.getAppContext().getString(R.string.instagram_client_secret);
  }

  /**
   * The redirect URI that the OAuth activity watches for the authorization code.
   */
  public static String getRedirectUri() {
    return BaseNABApp.getAppContext().getString(R.string.instagram_redirect_uri);
  }

  @Override
  protected final SocialProvider getProvider() {
    return SocialProvider.INSTAGRAM;
  }

  @Override
  protected final Class<?> getActivityClass() {
    return InstagramOAuthActivity.class;
  }

  /**
   * GETs an API path with the access token and returns the "data" of the answer, or throws with
   * the API's error message.
   */
  final JSONObject get(String path, String query) throws Exception {
    OAuthRequest request = new OAuthRequest(Verb.GET, API_URL + path);
    request.addQuerystringParameter("access_token", getToken().getToken());
    if (query != null) {
      request.addQuerystringParameter("max_id", query);
    }
    Response response = request.send();
    JSONObject json = new JSONObject(response.getBody());
    if (!response.isSuccessful()) {
      JSONObject meta = json.optJSONObject("meta");
      throw new IOException(meta != null ? meta.optString("error_message") : response.getMessage());
    }
    return json;
  }

  @Override
  protected final UserProfile fetchUserInfoRemote() throws Exception {
    JSONObject user = get("/users/self/", null).getJSONObject("data");
    UserProfile profile = new UserProfile();
    profile.provider = SocialProvider.INSTAGRAM;
    profile.id = user.getString("id");
    profile.username = user.getString("username");
    profile.fullName = user.optString("full_name");
    profile.homePage = user.optString("website");
    return profile;
  }

  /**
   * Instagram keeps no albums: the account's own photos make the single album "self".
   */
  @Override
  protected final MutablePair<List<Album>, Object> fetchAlbums() throws Exception {
    JSONObject user = get("/users/self/", null).getJSONObject("data");
    Album album = new Album(Album.AlbumType.INSTAGRAM);
    album.setId("self");
    album.setName(user.getString("username"));
    album.setThumbnail(new UriImage(user.optString("profile_picture", null)));
    JSONObject counts = user.optJSONObject("counts");
    album.setServerPhotoCount(counts != null ? counts.optInt("media", 0) : 0);
    List<Album> albums = new ArrayList<>();
    albums.add(album);
    return new MutablePair<>(albums, null);
  }

  /**
   * The key of the next page is the id of the last photo returned (max_id); null on the last
   * page. Videos are skipped.
   */
  @Override
  protected final MutablePair<List<PhotoItem>, Object> fetchPhotos(Album album, Object key) throws Exception {
    JSONObject json = get("/users/" + album.getId() + "/media/recent/", (String) key);
    JSONArray data = json.getJSONArray("data");
    List<PhotoItem> photos = new ArrayList<>();
    for (int i = 0; i < data.length(); i++) {
      JSONObject media = data.getJSONObject(i);
      if (!"image".equals(media.optString("type"))) {
        continue;
      }
      JSONObject images = media.getJSONObject("images");
      photos.add(new UriImage(images.getJSONObject("standard_resolution").getString("url"),
          images.getJSONObject("thumbnail").getString("url")));
    }
    JSONObject pagination = json.optJSONObject("pagination");
    Object nextKey = pagination == null ? null : pagination.optString("next_max_id", null);
    return new MutablePair<>(photos, nextKey);
  }

  /**
   * Hands the image to the Instagram app, where the user finishes the post.
   */
  public final void shareImage(String path, DoneCallback callback) {
    Activity activity = activityRef.get();
    if (activity == null) {
      callback.onError(ErrorFactory.createFromResource(R.string.err_unknown));
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/*");
    intent.setPackage("com.instagram.android");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
    try {
      activity.startActivity(intent);
      callback.onSuccess();
    } catch (ActivityNotFoundException e) {
      callback.onError(e);
    }
  }
}
