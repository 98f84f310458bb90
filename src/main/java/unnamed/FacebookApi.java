/*
 * Implements SocialApi on the Facebook Android SDK: login and permission requests through
 * LoginManager, album and photo listing and profile fetching through Graph requests, and photo
 * sharing through ShareDialog. Each request method stores a PendingLogin with its stage and the
 * caller's listener. The single loginCallback registered in the constructor sends the SDK's result
 * to that listener according to the stage, so only the most recent request is answered. The fetch
 * methods use executeAndWait, which blocks until the response arrives; SocialApi calls them from
 * its background tasks. Permission checks read the SDK's current access token on every call.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseFacebookActivity;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalsavel.fuzel.app.R;

public class FacebookApi extends SocialApi {
  /**
   * Requested only when an album or photo read finds them missing.
   */
  public static final Set<String> readPermissions = new HashSet<String>() {{
    add("user_photos");
    add("user_friends");
  }};

  /**
   * Requested by requestLogin.
   */
  public static final Set<String> profilePermissions = new HashSet<String>() {{
    add("public_profile");
    add("email");
    add("user_location");
    add("user_birthday");
  }};

  /**
   * Requested before a write action is dispatched.
   */
  public static final Set<String> publishPermissions = new HashSet<String>() {{
    add("publish_actions");
  }};

  /**
   * Sorts oldest first by creation time; fetchAlbums then puts the tagged-photos album in front.
   */
  private static final Comparator<Album> albumOrder = new Comparator<Album>() {
    @Override
    public int compare(Album a, Album b) {
      return Long.compare(a.getCreatedTime(), b.getCreatedTime());
    }
  };

  WeakReference<BaseFacebookActivity> activityRef;
  // region Request state

  private static final int LOGIN_STATE_LOGIN = 1;
  private static final int LOGIN_STATE_READ = 2;
  private static final int LOGIN_STATE_PUBLISH = 3;

  /**
   * Replaced by each login or permission request, so a new request takes over the callback from an
   * earlier unanswered one.
   */
  PendingLogin pendingLogin;

  /**
   * callback holds a LoginListener when state is LOGIN_STATE_LOGIN and a PermissionListener
   * otherwise; the casts in loginCallback rely on this pairing.
   */
  final static class PendingLogin {
    int state;
    Object callback;
  }

  // endregion

  // region Lifecycle

  FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
    @Override
    public void onSuccess(LoginResult loginResult) {
      // Set on every successful SDK login, including permission requests; hasStoragePermission
      // reads this flag.
      KeyValueStore.setBoolean("facebook-logged-in", true);

      if (pendingLogin != null) {
        switch (pendingLogin.state) {
          case LOGIN_STATE_LOGIN:
            ((LoginListener) pendingLogin.callback).onSuccess();
            break;
          case LOGIN_STATE_READ:
            // Any permission denied in this request reports onPermissionDenied instead of success,
            // even when others were granted.
            if (ListUtils.isEmpty(loginResult.getRecentlyDeniedPermissions())) {
              ((PermissionListener) pendingLogin.callback).onSuccess();
            } else {
              ((PermissionListener) pendingLogin.callback).onPermissionDenied();
            }
            break;
          case LOGIN_STATE_PUBLISH:
            if (ListUtils.isEmpty(loginResult.getRecentlyDeniedPermissions())) {
              ((PermissionListener) pendingLogin.callback).onSuccess();
            } else {
              ((PermissionListener) pendingLogin.callback).onPermissionDenied();
            }
            break;
        }
      }
    }

    @Override
    public void onCancel() {
      if (pendingLogin != null) {
        switch (pendingLogin.state) {
          case LOGIN_STATE_LOGIN:
            ((LoginListener) pendingLogin.callback).onCancel();
            break;
          case LOGIN_STATE_READ:
            ((PermissionListener) pendingLogin.callback).onCancel();
            break;
          case LOGIN_STATE_PUBLISH:
            ((PermissionListener) pendingLogin.callback).onCancel();
            break;
        }
      }
    }

    @Override
    public void onError(FacebookException error) {
      if (pendingLogin != null) {
        switch (pendingLogin.state) {
          case LOGIN_STATE_LOGIN:
            ((LoginListener) pendingLogin.callback).onError(error);
            break;
          case LOGIN_STATE_READ:
            ((PermissionListener) pendingLogin.callback).onError(error);
            break;
          case LOGIN_STATE_PUBLISH:
            ((PermissionListener) pendingLogin.callback).onError(error);
            break;
        }
      }
    }
  };

  // endregion

  public FacebookApi(BaseFacebookActivity activity) {
    super();
    activityRef = new WeakReference<>(activity);
    // Registering with the application's shared CallbackManager sends LoginManager results to
    // loginCallback.
    LoginManager.getInstance().registerCallback(BaseNABApp.getCallbackManager(), loginCallback);
  }

  @Override
  protected final MutablePair<List<Album>, Object> fetchAlbums() throws Exception {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    // Throwing here lets the calling task report the missing session as an error.
    if (accessToken == null) {
      throw new IllegalStateException("Facebook access token is null");
    }

    MutablePair<List<Album>, Map<String, Album>> mes = fetchAlbumsAndCovers(accessToken);
    List<Album> albums = mes.first;
    Map<String, Album> coverFbIds = mes.second;
    albums = fetchCoverThumbnails(accessToken, albums, coverFbIds);

    // Query latest tagged photo
    Album me = new Album(Album.AlbumType.FACEBOOK);
    // The id "me" makes fetchPhotos query /me/photos, the photos the user is tagged in. Its times
    // are set to now, and its count is 0 because it is not counted.
    me.setId("me");
    me.setName("Tagged Photos");
    me.setCreatedTime(new Date().getTime());
    me.setUpdatedTime(new Date().getTime());
    me.setServerPhotoCount(0);
    GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "/me/photos", null);
    Bundle params = new Bundle();
    params.putString("fields", "picture,source");
    // One result is enough, because only the newest tagged photo is used as the thumbnail.
    params.putString("limit", "1");
    request.setParameters(params);
    GraphResponse response = request.executeAndWait();
    UriImage thumbnail;
    // An error or an empty list leaves this album without a thumbnail instead of failing the whole
    // album load.
    if (response.getError() != null) {
      thumbnail = null;
    } else {
      JSONArray data = response.getJSONObject().getJSONArray("data");
      if (data.length() == 0) {
        thumbnail = null;
      } else {
        JSONObject photo = data.getJSONObject(0);
        thumbnail = new UriImage(photo.getString("picture"));
      }
    }
    me.setThumbnail(thumbnail);
    // Inserted after sorting, so this album stays first.
    albums.add(0, me);

    // Albums come back complete in one call, so there is no paging key.
    return new MutablePair<>(albums, null);
  }

  /**
   * Follows every next page and throws the first Graph error. The returned map links each cover
   * photo ID to its album so that fetchCoverThumbnails can attach thumbnails.
   */
  private static MutablePair<List<Album>, Map<String, Album>> fetchAlbumsAndCovers(AccessToken at) throws Exception {
    GraphRequest request = GraphRequest.newGraphPathRequest(at, "/me/albums", null);
    Bundle params = new Bundle();
    params.putString("fields", "name,cover_photo,count,created_time,updated_time");
    request.setParameters(params);
    List<Album> result = new ArrayList<>();
    Map<String, Album> coverIds = new HashMap<>();

    do {
      GraphResponse response = request.executeAndWait();
      if (response.getError() != null) {
        throw response.getError().getException();
      }

      JSONArray data = response.getJSONObject().getJSONArray("data");
      for (int i = 0; i < data.length(); i++) {
        JSONObject o = data.getJSONObject(i);
        Album a = new Album(Album.AlbumType.FACEBOOK);
        a.setId(o.getString("id"));
        a.setName(o.getString("name"));
        a.setCreatedTime(ValueParsers.parseDate(o.getString("created_time")).getTime());
        a.setUpdatedTime(ValueParsers.parseDate(o.getString("updated_time")).getTime());
        // An album without a count is treated as having 0 photos.
        a.setServerPhotoCount(o.optInt("count", 0));
        result.add(a);
        if (o.has("cover_photo")) {
          coverIds.put(o.getString("cover_photo"), a);
        }
      }

      // Null when there is no next page, which ends the loop.
      request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
    } while (request != null);

    return new MutablePair<>(result, coverIds);
  }

  private static List<Album> fetchCoverThumbnails(AccessToken at, List<Album> result,
      Map<String, Album> coverIds) throws JSONException {
    // Sorting also happens on this early path so callers get the same order with or without
    // covers.
    if (coverIds.isEmpty()) {
      Collections.sort(result, albumOrder);
      return result;
    }

    // Query image urls of photo IDs returned above
    StringBuilder coverIdString = new StringBuilder();

    for (String coverId : coverIds.keySet()) {
      coverIdString.append(coverId).append(",");
    }

    // Drops the trailing comma, which exists because the map is not empty. For example, IDs 11 and
    // 22 build "11,22," and then "11,22". The order follows the map's key set.
    coverIdString.deleteCharAt(coverIdString.length() - 1);

    // An empty path with the ids parameter asks for several objects at once; the response is keyed
    // by each requested ID.
    GraphRequest request = GraphRequest.newGraphPathRequest(at, "", null);
    Bundle params = new Bundle();
    params.putString("fields", "picture");
    params.putString("ids", coverIdString.toString());
    request.setParameters(params);

    do {
      GraphResponse response = request.executeAndWait();
      if (response.getError() != null) {
        // A failed cover lookup only stops the lookup; the affected albums keep no thumbnail and
        // the album list is still returned.
        break;
      }

      JSONObject imageData = response.getJSONObject();
      for (Iterator<String> it = imageData.keys(); it.hasNext(); ) {
        String coverId = it.next();
        Object value = imageData.get(coverId);
        // Entries that are not objects, or have no picture, are skipped.
        if (value instanceof JSONObject) {
          JSONObject o = (JSONObject) value;
          if (o.has("picture")) {
            Album a = coverIds.get(coverId);
            if (a != null) {
              a.setThumbnail(new UriImage(o.getString("picture")));
            }
          }
        }
      }

      request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
    } while (request != null);

    Collections.sort(result, albumOrder);
    return result;
  }

  @Override
  protected final MutablePair<List<PhotoItem>, Object> fetchPhotos(Album album,
      Object pagingKey) throws JSONException {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken == null) {
      throw new IllegalStateException("Facebook access token is null");
    }

    // The paging key is the "next" URL from the previous page; null or empty requests the first
    // page.
    String nextPageUrl = (String) pagingKey;

    Bundle params = new Bundle();
    params.putString("fields", "picture,source");

    if (!TextUtils.isEmpty(nextPageUrl)) {
      Uri uri = Uri.parse(nextPageUrl);
      // Every query parameter of that URL, such as a cursor and a limit, is copied into this
      // request. For example, "...?after=abc&limit=25" adds after=abc and limit=25, and a "fields"
      // parameter in the URL would replace the one set above.
      for (String p : uri.getQueryParameterNames()) {
        params.putString(p, uri.getQueryParameter(p));
      }
    }

    GraphRequest request =
        GraphRequest.newGraphPathRequest(accessToken, "/" + album.getId() + "/photos", null);
    request.setParameters(params);

    GraphResponse response = request.executeAndWait();
    if (response.getError() != null) {
      throw response.getError().getException();
    }

    List<PhotoItem> nodes = new ArrayList<>();

    JSONObject result = response.getJSONObject();
    JSONArray data = result.getJSONArray("data");

    for (int i = 0; i < data.length(); i++) {
      JSONObject o = data.getJSONObject(i);
      String thumbnailUrl = o.getString("picture");
      String fullUrl = o.getString("source");
      UriImage mediaItem = new UriImage(fullUrl, thumbnailUrl);
      nodes.add(mediaItem);
    }

    // Stays null when the response has no paging block or no next link, which tells the caller
    // there are no more pages.
    String newNextKey = null;
    if (result.has("paging")) {
      JSONObject paging = result.getJSONObject("paging");
      newNextKey = paging.optString("next", null);
    }

    return new MutablePair<>(nodes, newNextKey);
  }

  @Override
  public final void sharePhoto(String imagePath, DoneCallback callback) {
    if (!ShareDialog.canShow(SharePhotoContent.class)) {
      // When the device cannot show the share dialog, the callback gets an error right away.
      callback.onError(ErrorFactory.createFromResource(R.string.err_facebook_cannot_share_photo));
    } else {
      SharePhoto photo =
          new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(imagePath))).build();
      SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
      if (activityRef.get() != null) {
        ShareDialog dialog = new ShareDialog(activityRef.get());
        dialog.registerCallback(BaseNABApp.getCallbackManager(),
            new FacebookCallback<Sharer.Result>() {
              @Override
              public void onSuccess(Sharer.Result result) {
                callback.onSuccess();
              }

              @Override
              public void onCancel() {
                // A cancelled share is reported as an error, because DoneCallback has no cancel
                // outcome.
                callback.onError(
                    ErrorFactory.createFromResource(R.string.err_facebook_cancel_share_photo));
              }

              @Override
              public void onError(FacebookException error) {
                callback.onError(error);
              }
            });
        dialog.show(content);
      }
    }
  }

  // region LoginApp

  @Override
  public final void requestLogin(LoginListener callback) {
    // With no activity to host the login dialog, the request is reported as cancelled.
    if (activityRef.get() == null) {
      callback.onCancel();
    } else {
      pendingLogin = new PendingLogin();
      pendingLogin.state = LOGIN_STATE_LOGIN;
      pendingLogin.callback = callback;
      // The first login asks only for the profile permissions; read and publish permissions are
      // requested later as needed.
      LoginManager.getInstance().logInWithReadPermissions(activityRef.get(), profilePermissions);
    }
  }

  @Override
  public final void logout() {
    // Clears the stored profile, the logged-in flag and the SDK session.
    super.logout();
    KeyValueStore.setBoolean("facebook-logged-in", false);
    LoginManager.getInstance().logOut();
  }

  @Override
  public final boolean hasStoragePermission() {
    // True once a login or permission request has succeeded since the last logout; it does not
    // look at the current access token.
    return KeyValueStore.getBoolean("facebook-logged-in", false);
  }

  @Override
  protected final void requestReadPermissions(PermissionListener callback) {
    // When everything is already granted, onSuccess is called at once without showing a dialog.
    if (!hasAllPermissions(readPermissions)) {
      if (activityRef.get() == null) {
        callback.onCancel();
        return;
      }
      pendingLogin = new PendingLogin();
      pendingLogin.state = LOGIN_STATE_READ;
      pendingLogin.callback = callback;
      LoginManager.getInstance().logInWithReadPermissions(activityRef.get(), readPermissions);
    } else {
      callback.onSuccess();
    }
  }

  @Override
  protected final boolean hasReadPermissions() {
    return hasAllPermissions(readPermissions);
  }

  @Override
  protected final void requestPublishPermissions(PermissionListener callback) {
    // Works the same way as requestReadPermissions, using the publish login flow instead.
    if (!hasAllPermissions(publishPermissions)) {
      if (activityRef.get() == null) {
        callback.onCancel();
        return;
      }
      pendingLogin = new PendingLogin();
      pendingLogin.state = LOGIN_STATE_PUBLISH;
      pendingLogin.callback = callback;
      LoginManager.getInstance().logInWithPublishPermissions(activityRef.get(), publishPermissions);
    } else {
      callback.onSuccess();
    }
  }

  @Override
  protected final boolean hasPublishPermissions() {
    return hasAllPermissions(publishPermissions);
  }

  @Override
  protected final UserProfile fetchUserInfoRemote() throws JSONException {
    GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), null);
    Bundle bundle = new Bundle();
    bundle.putString("fields", "id,name,link,email");
    request.setParameters(bundle);
    GraphResponse response = request.executeAndWait();
    // Graph errors are rethrown so the fetch task reports them.
    if (response.getError() != null) {
      throw response.getError().getException();
    }
    JSONObject me = response.getJSONObject();

    UserProfile userInfo = new UserProfile();
    userInfo.provider = SocialProvider.FACEBOOK;
    userInfo.id = me.getString("id");
    // optString returns an empty string when the user shares no email.
    userInfo.email = me.optString("email");
    userInfo.fullName = me.getString("name");
    userInfo.homePage = me.getString("link");

    // The username falls back to the account ID; for example, an empty email gives username = id.
    if (TextUtils.isEmpty(userInfo.email)) {
      userInfo.username = userInfo.id;
    } else {
      userInfo.username = userInfo.email;
    }

    return userInfo;
  }

  @Override
  protected final String getLegacyKey() {
    // SocialApi's constructor migrates a profile stored under this key, then clears the key.
    return "fb-user-info";
  }

  // endregion

  private static boolean hasAllPermissions(Set<String> permissions) {
    // Returns true only when every requested permission is in the current token's granted set.
    // With no token it returns false; an empty set with a token returns true.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken != null) {
      Set<String> currentGranted = accessToken.getPermissions();
      for (String p : permissions) {
        boolean found = false;
        for (String current : currentGranted) {
          if (p.equals(current)) {
            found = true;
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
      return true;
    }

    return false;
  }
}
