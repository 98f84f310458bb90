/*
 * Runs an OAuth sign-in in a full-screen WebView for a provider that subclasses describe through
 * the abstract getters. onCreate builds a Scribe OAuthService and takes one of two paths. Version
 * 1.0 fetches a request token in the background and then loads the authorization page; version 2.0
 * loads that page directly. When the WebView navigates to a URL starting with the callback URL,
 * the verifier query parameter is read and AccessTokenTask exchanges it, with the stored token,
 * for an access token. The activity finishes with RESULT_OK and the token under access-token, or
 * with result code 10 and the throwable under exception.
 */
package com.zalsavel.common.base;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import unnamed.ContextAsyncTask;
import com.zalsavel.fuzel.app.R;

public abstract class BaseScribeOauthActivity extends BaseNABActivity {
  private static final String TAG = BaseScribeOauthActivity.class.getSimpleName();

  private OAuthService oauthService;
  /**
   * Holds the request token from RequestTokenTask; on the 2.0 path it is never set, so the
   * exchange receives null.
   */
  private Token accessToken;

  WebView webView;
  private WebViewClient webViewClient = new WebViewClient() {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (DEBUG) {
        Crashlytics.log(Log.DEBUG, TAG, "Loading url " + url);
      }
      boolean result;
      // Prefix match on the callback URL: such a navigation is consumed by returning true, and the
      // verifier is taken from its query string; every other URL gets the default handling.
      if (url.startsWith(getCallbackUrl())) {
        String oauthVerifier = Uri.parse(url).getQueryParameter(getVerifierParameter());
        if (DEBUG) {
          Crashlytics.log(Log.DEBUG, TAG, "Got oauth verifier");
        }
        showLoadingResource(R.string.loading);
        // Argument order matters: AccessTokenTask reads the token from index 0 and the verifier
        // from index 1.
        new AccessTokenTask(BaseScribeOauthActivity.this, oauthService).executeCompat(accessToken, new Verifier(oauthVerifier));
        result = true;
      } else {
        result = super.shouldOverrideUrlLoading(view, url);
      }
      return result;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (DEBUG) {
        Crashlytics.log(Log.DEBUG, TAG, "Loaded url " + url);
      }
      // Called for every finished page, clearing the indicator shown before each load.
      hideLoading();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      if (DEBUG) {
        Crashlytics.log(Log.DEBUG, TAG, "Failed url " + failingUrl + ": " + errorCode + " " + description);
      }
    }
  };

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.full_webview);
    webView = (WebView) findViewById(R.id.web_view);
    webView.setWebViewClient(webViewClient);

    // Clears cached pages and back history so a new sign-in does not start from earlier responses.
    webView.clearCache(true);
    webView.clearHistory();
    // JavaScript stays off unless a subclass overrides isJavaScriptEnabled.
    webView.getSettings().setJavaScriptEnabled(isJavaScriptEnabled());

    // The callback URL set here is the same prefix that shouldOverrideUrlLoading watches for.
    oauthService = new ServiceBuilder()
        .provider(getApiClass())
        .apiKey(getConsumerKey())
        .apiSecret(getConsumerSecret())
        .callback(getCallbackUrl())
        .build();

    String oauthVersion = getOauthVersion();
    // Only the exact strings 1.0 and 2.0 are accepted; any other value throws during onCreate.
    if (oauthVersion.equals("1.0")) {
      showLoadingResource(R.string.loading);
      new RequestTokenTask(this, oauthService).executeCompat();
    } else if (oauthVersion.equals("2.0")) {
      showLoadingResource(R.string.loading);
      // Version 2.0 uses no request token, so the authorization URL is built with null.
      loadUrl(oauthService.getAuthorizationUrl(null));
    } else {
      throw new IllegalStateException("OAuth version is not supported");
    }
  }

  /**
   * Subclasses override this when the provider names the verifier parameter differently.
   */
  protected String getVerifierParameter() {
    return "oauth_verifier";
  }

  protected boolean isJavaScriptEnabled() {
    return false;
  }

  private void loadUrl(String url) {
    webView.loadUrl(url);
  }

  protected final void handleAuthError(Throwable throwable) {
    // Result code 10 carries the throwable under the key exception.
    finishWithResult(10, new Serializable[]{"exception", throwable});
  }

  protected abstract Class<? extends Api> getApiClass();

  protected abstract String getConsumerKey();

  protected abstract String getConsumerSecret();

  protected abstract String getCallbackUrl();

  protected abstract String getOauthVersion();

  /**
   * First step of the 1.0 flow: fetches the request token off the main thread, then stores it and
   * loads the authorization page built from it.
   */
  static final class RequestTokenTask extends ContextAsyncTask {
    OAuthService oauthService;

    @Override
    public final Object runInBackground(Object[] objects) throws Exception {
      return oauthService.getRequestToken();
    }

    public RequestTokenTask(BaseScribeOauthActivity activity, OAuthService oauthService) {
      super(activity);
      this.oauthService = oauthService;
    }

    @Override
    public final void onSuccess(Object object) {
      Token oAuthToken = (Token) object;
      super.onSuccess(oAuthToken);
      BaseScribeOauthActivity activity = (BaseScribeOauthActivity) getContext();
      if (!isContextAlive(activity)) {
        activity.accessToken = oAuthToken;
        activity.loadUrl(oauthService.getAuthorizationUrl(oAuthToken));
      }
    }

    @Override
    public final void onError(Throwable throwable) {
      super.onError(throwable);
      BaseScribeOauthActivity activity = (BaseScribeOauthActivity) getContext();
      if (!isContextAlive(activity)) {
        activity.handleAuthError(throwable);
      }
    }
  }

  /**
   * Final step for both versions: exchanges the token and verifier for an access token, then
   * finishes the activity with it or reports the error through handleAuthError.
   */
  static final class AccessTokenTask extends ContextAsyncTask {

    OAuthService oauthService;

    @Override
    public final Object runInBackground(Object[] objects) throws Exception {
      // Indexes 0 and 1 follow the order of the arguments passed to executeCompat in
      // shouldOverrideUrlLoading.
      Token accessToken = (Token) objects[0];
      Verifier authCode = (Verifier) objects[1];
      return oauthService.getAccessToken(accessToken, authCode);
    }

    public AccessTokenTask(BaseScribeOauthActivity activity, OAuthService oauthService) {
      super(activity);
      this.oauthService = oauthService;
    }

    @Override
    public final void onSuccess(Object object) {
      Token oAuthToken = (Token) object;
      super.onSuccess(oAuthToken);
      BaseScribeOauthActivity activity = (BaseScribeOauthActivity) getContext();
      if (!isContextAlive(activity)) {
        activity.finishWithResult(RESULT_OK, new Serializable[]{"access-token", oAuthToken});
      }
    }

    @Override
    public final void onError(Throwable throwable) {
      super.onError(throwable);
      BaseScribeOauthActivity activity = (BaseScribeOauthActivity) getContext();
      if (!isContextAlive(activity)) {
        activity.handleAuthError(throwable);
      }
    }
  }
}
