/*
 * Shows a page in a WebView and intercepts link clicks: a "web" action loads the link's url
 * parameter in place, "exit" closes the screen, and any other link goes to DeepLinkRouter. After
 * login the store data is loaded, and the first success or failure event that follows ends loading
 * and finishes the login.
 */
package com.zalsavel.fuzel.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

import unnamed.DeepLinkRouter;
import unnamed.ErrorEvent;
import unnamed.LoadSuccessEvent;
import unnamed.ParsedLink;
import unnamed.StoreManager;
import com.squareup.otto.Subscribe;

public class WebBrowserActivity extends FZBaseAccountActivity {
    @Bind(R.id.webView)
    WebView mWebView;

    private String currentUrl;
    private boolean navigatingInternally;
    private boolean pendingStoreLoad;

    /**
     * Holds the activity weakly so the client keeps no strong reference to it; once it is gone or
     * finishing, default handling applies.
     */
    static final class UrlInterceptClient extends WebViewClient {
        WeakReference<WebBrowserActivity> activityRef;

        public UrlInterceptClient(WebBrowserActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            final WebBrowserActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Set when this client itself calls loadUrl; the next URL check after that is let
            // through to the WebView and the flag cleared.
            if (activity.navigatingInternally) {
                activity.navigatingInternally = false;

                return false;
            }

            final ParsedLink parsedLink = ParsedLink.parse(url);
            if (parsedLink.action.equals("web")) {
                // Prepend a scheme when the target URL has none.
                activity.currentUrl = withHttpScheme(parsedLink.getQueryParameter("url"));
                activity.navigatingInternally = true;
                activity.mWebView.loadUrl(activity.currentUrl);
            } else if (parsedLink.action.equals("exit")) {
                activity.finish();
            } else {
                // Deep link route
                DeepLinkRouter.getInstance().open(activity, url);
            }

            // Returning true keeps the WebView from loading the intercepted URL itself.
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        // Binding must come first, since mWebView is null until ButterKnife fills it.
        ButterKnife.bind(this);

        mWebView.setWebViewClient(new UrlInterceptClient(this));

        Intent intent = getIntent();
        if (intent != null) {
            // Prepend a scheme when the URL has none.
            currentUrl = withHttpScheme(intent.getStringExtra("url"));
            mWebView.loadUrl(currentUrl);
        }
    }

    private static String withHttpScheme(String url) {
        if (!url.contains(":")) {
            return "http://" + url;
        }

        return url;
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        App.getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public final void onLoggedIn(ParseUser parseUser) {
        super.onLoggedIn(parseUser);

        showLoading();
        // Marks that the coming store events belong to this login; reloadAfterStore acts only
        // while it is set.
        pendingStoreLoad = true;
        StoreManager.getInstance().loadStoreData(17, false, true);
    }

    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        reloadAfterStore();
    }

    @Subscribe
    public void onStoreLoadFailed(ErrorEvent event) {
        reloadAfterStore();
    }

    /**
     * Runs at most once per login, whichever of success or failure arrives first, and always
     * finishes the login with true.
     */
    private void reloadAfterStore() {
        if (pendingStoreLoad) {
            pendingStoreLoad = false;
            hideLoading();
            finishLogin(true);
        }
    }
}
