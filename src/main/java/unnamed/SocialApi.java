/*
 * Base for social photo sources: it keeps the signed-in profile and offers album loading, photo
 * loading and photo sharing behind a gate that first makes sure the user is logged in and has the
 * needed permission. executeReadAction and executeWriteAction check login first, then read or
 * publish permission. They ask the subclass to request whatever is missing and run again once it
 * is granted. dispatchAction starts the matching background task only when both checks pass.
 * Results come back through PageResultCallback or DoneCallback, and refusals, cancellations and
 * failures are reported as errors on that callback.
 */
package unnamed;

import android.text.TextUtils;

import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.zalsavel.fuzel.app.R;

public abstract class SocialApi implements AlbumSource {
  // State

  protected UserProfile userInfo;

  /**
   * getLegacyKey is called during construction, so subclasses must return a constant that does not
   * depend on their own fields.
   */
  protected SocialApi() {
    String json = KeyValueStore.getString(userInfoKey(), null);
    if (TextUtils.isEmpty(json)) {
      String legacyKey = getLegacyKey();
      json = KeyValueStore.getString(legacyKey, null);
      if (TextUtils.isEmpty(json)) {
        userInfo = null;
      } else {
        // Migrate user info stored under the legacy key, then drop that key
        try {
          userInfo = new UserProfile().fromJson(new JSONObject(json));
          KeyValueStore.setString(userInfoKey(), json);
        } catch (JSONException e) {
          userInfo = null;
        } finally {
          // In finally, so the legacy key is cleared even when its JSON cannot be parsed, and
          // migration is never tried again.
          KeyValueStore.setString(legacyKey, null);
        }
      }
    } else {
      try {
        userInfo = new UserProfile().fromJson(new JSONObject(json));
      } catch (JSONException e) {
        userInfo = null;
      }
    }
  }


  // AlbumSource

  @Override
  public final void loadAlbums(Object key, PageResultCallback callback) {
    // extraArgs becomes the task's argument array: here [key].
    executeReadAction(SocialApi.Action.GET_ALBUMS, callback, key);
  }

  @Override
  public final void loadPhotos(Album album, Object key, PageResultCallback callback) {
    // The arguments reach PhotosTask as [album, key], in the order it reads them.
    executeReadAction(SocialApi.Action.GET_PHOTOS, callback, album, key);
  }


  // Social api

  public void logout() {
    // Only the stored profile is cleared; subclasses extend this to end their own sessions.
    userInfo = null;
    KeyValueStore.setString(userInfoKey(), null);
  }

  public abstract void requestLogin(LoginListener callback);

  protected abstract void requestReadPermissions(PermissionListener callback);

  protected abstract boolean hasReadPermissions();

  protected abstract void requestPublishPermissions(PermissionListener callback);

  protected abstract boolean hasPublishPermissions();

  protected abstract UserProfile fetchUserInfoRemote() throws Exception;

  protected abstract String getLegacyKey();

  public void sharePhoto(String imageUri, DoneCallback callback) {
    // The default share path goes through the login and publish-permission gate.
    executeWriteAction(SocialApi.Action.SHARE_PHOTO, callback, imageUri);
  }

  protected abstract MutablePair<List<Album>, Object> fetchAlbums() throws Exception;

  protected abstract MutablePair<List<PhotoItem>, Object> fetchPhotos(Album album, Object key)
      throws Exception;


  /**
   * Re-enters itself after a successful login or permission grant and checks again from the top,
   * so a read after login still goes through the read-permission check.
   */
  private void executeReadAction(Action action, ErrorCallback errorCallback,
      Object... extraArgs) {
    if (!hasStoragePermission()) {
      requestLogin(new LoginListener() {
        @Override
        public final void onSuccess() {
          // After login, the read is retried once the profile fetch has finished.
          SocialApi.Callback retry = new SocialApi.Callback() {
            @Override
            public final void onComplete() {
              // UserInfoFetchTask calls onComplete whether or not the profile fetch worked, so
              // login state is checked again here before retrying.
              if (hasStoragePermission()) {
                executeReadAction(action, errorCallback, extraArgs);
              } else {
                errorCallback.onError(ErrorFactory.createFromResource(R.string.err_unknown));
              }
            }
          };
          // After login the profile is fetched and saved before the read is retried.
          new UserInfoFetchTask(SocialApi.this, retry).executeCompat(new Void[0]);
        }

        @Override
        public final void onCancel() {
          errorCallback.onError(ErrorFactory.createFromResource(R.string.err_user_cancelled_login));
        }

        @Override
        public final void onError(Throwable err) {
          errorCallback.onError(err);
        }
      });
    } else if (!hasReadPermissions()) {
      requestReadPermissions(new PermissionListener() {
        @Override
        public final void onSuccess() {
          // Checked again because the listener's success does not by itself prove that the
          // permission is now held.
          if (hasReadPermissions()) {
            executeReadAction(action, errorCallback, extraArgs);
          } else {
            errorCallback.onError(ErrorFactory.createFromResource(R.string.err_unknown));
          }
        }

        @Override
        public final void onPermissionDenied() {
          errorCallback.onError(ErrorFactory.createFromResource(
              R.string.err_permission_denied));
        }

        @Override
        public final void onCancel() {
          errorCallback.onError(ErrorFactory.createFromResource(R.string.err_user_cancelled_login));
        }

        @Override
        public final void onError(Throwable err) {
          errorCallback.onError(err);
        }
      });
    } else {
      dispatchAction(action, errorCallback, extraArgs);
    }
  }

  /**
   * Unlike the read path, it retries immediately after login without fetching the profile first.
   */
  private void executeWriteAction(Action action, ErrorCallback errorCallback,
      Object... extraArgs) {
    if (!hasStoragePermission()) {
      requestLogin(new LoginListener() {
        @Override
        public final void onSuccess() {
          if (hasStoragePermission()) {
            executeWriteAction(action, errorCallback, extraArgs);
          } else {
            errorCallback.onError(ErrorFactory.createFromResource(R.string.err_unknown));
          }
        }

        @Override
        public final void onCancel() {
          errorCallback.onError(ErrorFactory.createFromResource(R.string.err_user_cancelled_login));
        }

        @Override
        public final void onError(Throwable err) {
          errorCallback.onError(err);
        }
      });
    } else if (!hasPublishPermissions()) {
      requestPublishPermissions(new PermissionListener() {
        @Override
        public final void onSuccess() {
          if (hasPublishPermissions()) {
            executeWriteAction(action, errorCallback, extraArgs);
          } else {
            errorCallback.onError(ErrorFactory.createFromResource(R.string.err_unknown));
          }
        }

        @Override
        public final void onPermissionDenied() {
          errorCallback.onError(ErrorFactory.createFromResource(R.string.err_permission_denied));
        }

        @Override
        public final void onCancel() {
          errorCallback.onError(ErrorFactory.createFromResource(R.string.err_user_cancelled_login));
        }

        @Override
        public final void onError(Throwable err) {
          errorCallback.onError(err);
        }
      });
    } else {
      dispatchAction(action, errorCallback, extraArgs);
    }
  }

  /**
   * errorCallback must match the action: PageResultCallback for GET_ALBUMS and GET_PHOTOS,
   * DoneCallback for SHARE_PHOTO. Any other pairing throws ClassCastException.
   */
  private void dispatchAction(Action action, ErrorCallback errorCallback, Object... extraArgs) {
    switch (action) {
      case GET_ALBUMS:
        new AlbumsTask(this, (PageResultCallback) errorCallback).executeCompat(extraArgs);
        break;
      case GET_PHOTOS:
        new PhotosTask(this, (PageResultCallback) errorCallback).executeCompat(extraArgs);
        break;
      case SHARE_PHOTO:
        new ShareTask(this, (DoneCallback) errorCallback).executeCompat(extraArgs);
        break;
      default:
        break;
    }
  }

  final String userInfoKey() {
    // Each concrete class gets its own key; for example, a.b.FacebookApi uses
    // "a.b.FacebookApi__user_info".
    return getClass().getCanonicalName() + "__user_info";
  }

  enum Action {
    GET_ALBUMS, GET_PHOTOS, SHARE_PHOTO
  }

  // Nested types

  public interface Callback {
    void onComplete();
  }

  static final class ShareTask extends ContextAsyncTask {
    SocialApi owner;
    DoneCallback callback;

    public ShareTask(SocialApi owner, DoneCallback callback) {
      super(null);
      this.owner = owner;
      this.callback = callback;
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      return true;
    }

    @Override
    public final void onError(Throwable err) {
      super.onError(err);
      // With a null callback the outcome is dropped.
      if (callback != null) callback.onError(err);
    }

    @Override
    public final void onSuccess(Object o) {
      super.onSuccess((Boolean) o);
      if (callback != null) callback.onSuccess();
    }
  }

  static final class PhotosTask extends ResultTask<PhotoItem> {
    public PhotosTask(SocialApi owner, PageResultCallback callback) {
      super(owner, callback);
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      // The arguments arrive in the order loadPhotos passed them: the album, then the paging key.
      Album album = (Album) args[0];
      Object nextKey = args[1];
      return owner.fetchPhotos(album, nextKey);
    }
  }

  static final class AlbumsTask extends ResultTask<Album> {
    public AlbumsTask(SocialApi owner, PageResultCallback callback) {
      super(owner, callback);
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      // The paging key passed by loadAlbums is not used.
      return owner.fetchAlbums();
    }
  }

  /**
   * Fetches the profile in the background and stores its JSON under the owner's key. Success and
   * failure both end in onComplete, so the callback has to check state for itself.
   */
  static final class UserInfoFetchTask extends ContextAsyncTask {
    SocialApi owner;
    SocialApi.Callback callback;

    public UserInfoFetchTask(SocialApi owner, SocialApi.Callback callback) {
      super(null);
      this.owner = owner;
      this.callback = callback;
    }

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      UserProfile userProfile = owner.fetchUserInfoRemote();
      KeyValueStore.setString(owner.userInfoKey(), userProfile.toJson().toString());
      return userProfile;
    }

    @Override
    public final void onError(Throwable err) {
      super.onError(err);
      if (callback != null) callback.onComplete();
    }

    @Override
    public final void onSuccess(Object o) {
      super.onSuccess((UserProfile) o);
      if (callback != null) callback.onComplete();
    }
  }

  /**
   * Subclass fetch methods must return a MutablePair with the item list first and the next paging key
   * second; onSuccess hands both to PageResultCallback.onResult.
   */
  abstract static class ResultTask<Result> extends ContextAsyncTask {
    SocialApi owner;
    PageResultCallback callback;

    public ResultTask(SocialApi owner, PageResultCallback callback) {
      super(null);
      this.owner = owner;
      this.callback = callback;
    }

    @Override
    public final void onError(Throwable err) {
      super.onError(err);
      if (callback != null) callback.onError(err);
    }

    @Override
    public final void onSuccess(Object o) {
      MutablePair<List<Result>, Object> p = (MutablePair<List<Result>, Object>) o;
      super.onSuccess(p);
      // The list and the next key go to the callback; a null key means the last page.
      if (callback != null) callback.onResult(p.first, p.second);
    }
  }

  public interface LoginListener {
    void onSuccess();

    void onCancel();

    void onError(Throwable err);
  }

  public interface PermissionListener {
    void onSuccess();

    void onPermissionDenied();

    void onCancel();

    void onError(Throwable err);
  }
}
