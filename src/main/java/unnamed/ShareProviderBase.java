package unnamed;

import android.app.Activity;
import android.content.Intent;

import org.scribe.model.Token;

/**
 * A social album source whose sign-in runs in one of the app's OAuth activities
 * (BaseScribeOauthActivity). A BaseLoginManager starts that activity and keeps its token under
 * the provider's Prefs keys; the host activity hands its results to onActivityResult. The source
 * counts as usable while a token is stored, and the OAuth scopes granted at sign-in cover reading
 * and publishing.
 */
public abstract class ShareProviderBase extends SocialApi {
  final BaseLoginManager loginManager;
  /**
   * The login request waiting for the OAuth activity's result; only the latest one is answered.
   */
  LoginListener pendingLogin;

  protected ShareProviderBase(Activity activity) {
    super();
    loginManager = new BaseLoginManager(activity) {
      @Override
      protected SocialProvider getProvider() {
        return ShareProviderBase.this.getProvider();
      }

      @Override
      protected Class<?> getActivityClass() {
        return ShareProviderBase.this.getActivityClass();
      }

      /**
       * SocialApi fetches and caches the profile itself once the login has succeeded.
       */
      @Override
      protected UserProfile fetchUserInfo() {
        return null;
      }

      @Override
      protected void onLoginSuccess() {
        LoginListener listener = takePendingLogin();
        if (listener != null) listener.onSuccess();
      }

      @Override
      protected void onLoginError(Throwable err) {
        LoginListener listener = takePendingLogin();
        if (listener != null) listener.onError(err);
      }

      @Override
      protected void onLoginCancelled() {
        LoginListener listener = takePendingLogin();
        if (listener != null) listener.onCancel();
      }
    };
  }

  protected abstract SocialProvider getProvider();

  /**
   * The OAuth activity that signs in to this provider.
   */
  protected abstract Class<?> getActivityClass();

  /**
   * A profile that the login manager kept under its own key ("&lt;PROVIDER&gt;_user_info") moves to
   * SocialApi's key.
   */
  @Override
  protected final String getLegacyKey() {
    return getProvider().name() + "_user_info";
  }

  final LoginListener takePendingLogin() {
    LoginListener listener = pendingLogin;
    pendingLogin = null;
    return listener;
  }

  /**
   * The stored access token, or null while signed out.
   */
  protected final Token getToken() {
    return loginManager.token;
  }

  @Override
  public final void requestLogin(LoginListener callback) {
    // Without an activity to start the OAuth screen from, the request is reported as cancelled.
    Activity activity = loginManager.activityRef.get();
    if (activity == null || activity.isFinishing()) {
      callback.onCancel();
    } else {
      pendingLogin = callback;
      loginManager.startLogin();
    }
  }

  /**
   * Must be forwarded from the host activity; results of other request codes are ignored.
   */
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    loginManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void logout() {
    super.logout();
    loginManager.logout();
  }

  @Override
  public final boolean hasStoragePermission() {
    return loginManager.isLoggedIn();
  }

  @Override
  protected void requestReadPermissions(PermissionListener callback) {
    callback.onSuccess();
  }

  @Override
  protected boolean hasReadPermissions() {
    return true;
  }

  @Override
  protected void requestPublishPermissions(PermissionListener callback) {
    callback.onSuccess();
  }

  @Override
  protected boolean hasPublishPermissions() {
    return true;
  }
}
