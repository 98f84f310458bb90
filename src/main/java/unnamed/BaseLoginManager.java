/*
 * Keeps one social provider's OAuth token and user profile in KeyValueStore, under keys prefixed
 * with the provider name, and restores both when constructed. Login runs in a separate activity
 * that startLogin launches. The host activity must pass its onActivityResult calls to this class.
 * On a successful result the returned token is stored and UserInfoLoadTask fetches and saves the
 * profile before onLoginSuccess is called. Subclasses supply the provider, the login activity
 * class, the profile fetch and the three outcome hooks.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Token;

public abstract class BaseLoginManager {
  private static final String TAG = BaseLoginManager.class.getSimpleName();

  // State

  protected UserProfile userInfo;
  protected Token token;
  /**
   * Held weakly so the manager does not keep the activity from being collected; startLogin then
   * does nothing.
   */
  protected WeakReference<Activity> activityRef;

  /**
   * getProvider runs here, before the subclass constructor body, so it must not depend on subclass
   * fields.
   */
  public BaseLoginManager(Activity activity) {
    this.activityRef = new WeakReference<>(activity);

    SocialProvider provider = getProvider();

    String token = KeyValueStore.getString(provider.name() + "_access_token", null);
    String tokenSecret = KeyValueStore.getString(provider.name() + "_access_token_secret", null);
    // The token is restored only when both the token and the secret were stored; if either is
    // missing, isLoggedIn is false.
    this.token =
        (token == null || tokenSecret == null) ? null : new Token(token, tokenSecret);

    // A missing or empty entry gives no profile; malformed JSON is logged and userInfo stays null
    // rather than failing construction.
    try {
      String json = KeyValueStore.getString(getProvider().name() + "_user_info", null);
      userInfo = TextUtils.isEmpty(json) ? null : new UserProfile().fromJson(new JSONObject(json));
    } catch (JSONException e) {
      ErrorLogger.logError(TAG, "Load user info of " + getProvider().name() + " failed", e);
    }
  }


  // Start login process
  public final void startLogin() {
    Activity activity = activityRef.get();

    // With no live activity, or one that is finishing, nothing is launched and none of the outcome
    // hooks fire.
    if (activity != null && !activity.isFinishing()) {
      Intent intent = new Intent(activity, getActivityClass());
      activity.startActivityForResult(intent, requestCode());
    }
  }


  public final UserProfile getUserInfo() {
    return userInfo;
  }

  /**
   * Depends only on the token, so it can be true while the profile is still null or still loading.
   */
  public final boolean isLoggedIn() {
    return token != null;
  }

  /**
   * Overwrites all three stored entries with null so the next construction restores no session.
   */
  public final void logout() {
    token = null;
    SocialProvider provider = getProvider();
    KeyValueStore.setString(provider.name() + "_access_token", null);
    KeyValueStore.setString(provider.name() + "_access_token_secret", null);
    KeyValueStore.setString(provider.name() + "_user_info", null);
  }

  protected abstract SocialProvider getProvider();

  protected abstract Class<?> getActivityClass();

  protected abstract UserProfile fetchUserInfo() throws JSONException;

  protected abstract void onLoginSuccess();

  protected abstract void onLoginError(Throwable err);

  protected abstract void onLoginCancelled();


  /**
   * Results whose request code is not this provider's are ignored. Result code 10 is the login
   * activity's error result and carries a Throwable under "exception". Result codes other than OK,
   * 10 and CANCELED are also ignored.
   */
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == requestCode()) {
      SocialProvider provider = getProvider();

      if (resultCode == Activity.RESULT_OK) {
        Crashlytics.log(Log.INFO, TAG, "Login " + provider.name() + " successfully");

        if (data != null) {
          // The login activity returns the token as a Serializable Token under "access-token"; it
          // is persisted before the in-memory field is set.
          Token token = (Token) data.getSerializableExtra("access-token");
          SocialProvider p = getProvider();
          KeyValueStore.setString(p.name() + "_access_token", token.getToken());
          KeyValueStore.setString(p.name() + "_access_token_secret", token.getSecret());
          this.token = token;
        }

        // The profile is fetched off the main thread, and onLoginSuccess waits until it has been
        // saved.
        new UserInfoLoadTask(this).executeCompat(new Void[0]);
      } else if (resultCode == 10) {
        Throwable err = null;
        if (data != null) err = (Throwable) data.getSerializableExtra("exception");
        ErrorLogger.logError(TAG, "Login " + provider.name() + " failed", err);
        onLoginError(err);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        Crashlytics.log(Log.INFO, TAG, "User cancelled logging in " + provider.name());
        onLoginCancelled();
      }
    }
  }

  private int requestCode() {
    // Offsetting the provider's ordinal gives each provider its own code; for example, ordinal 2
    // gives 202.
    return getProvider().ordinal() + 200;
  }

  /**
   * A null profile is ignored, which keeps the previously stored one.
   */
  protected final void saveUserInfo(UserProfile userInfo) throws JSONException {
    if (userInfo != null) {
      this.userInfo = userInfo;
      String provider = getProvider().name();
      KeyValueStore.setString(provider + "_user_info", userInfo.toJson().toString());
    }
  }

  /**
   * Fetches the profile in the background, saves it through the owner, then calls the owner's
   * onLoginSuccess or onLoginError.
   */
  static final class UserInfoLoadTask extends ContextAsyncTask {
    BaseLoginManager owner;

    @Override
    public final Object runInBackground(Object[] args) throws Exception {
      UserProfile userInfo = owner.fetchUserInfo();
      owner.saveUserInfo(userInfo);
      return userInfo;
    }

    @Override
    public final void onSuccess(Object o) {
      super.onSuccess((UserProfile) o);
      owner.onLoginSuccess();
    }

    public UserInfoLoadTask(BaseLoginManager owner) {
      super(null);
      this.owner = owner;
    }

    @Override
    public final void onError(Throwable err) {
      super.onError(err);
      owner.onLoginError(err);
    }
  }
}
