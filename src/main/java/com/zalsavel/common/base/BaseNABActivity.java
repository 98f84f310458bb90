package com.zalsavel.common.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.ads.BannerAdView;
import com.zalsavel.common.components.NABBaseDialog;
import com.zalsavel.common.components.NABErrorDialog;
import com.zalsavel.common.components.NABInfoDialog;
import com.zalsavel.common.components.NABLoadingView;
import com.zalsavel.fuzel.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdConfig;
import unnamed.ScreenDebug;
import unnamed.MiscUtils;
import unnamed.NativeAdLoader;

/**
 * Base of every screen. It lays out a toolbar (the support action bar), the container the screen's
 * fragments go into and an optional banner ad, and gives the fragments their shared services:
 * adding and popping fragments, the loading overlay, message and error dialogs, runtime
 * permission requests and the pool of native ads. Back and Up go to the top registered fragment
 * first.
 */
public abstract class BaseNABActivity extends AppCompatActivity {
    public static final boolean DEBUG = ScreenDebug.enabled;
    private static final String TAG = "BaseNABActivity";

    /**
     * Answer to a permission request made through permissionRequests.
     */
    public interface PermissionCallback {
        /**
         * @param allGranted whether all permissions of the request were granted
         */
        void onPermissionResult(BaseNABActivity activity, boolean allGranted);
    }

    /**
     * A callback that gets its answer only once the activity is resumed again.
     */
    public interface DeferredPermissionCallback extends PermissionCallback {
    }

    public abstract static class SimplePermissionCallback implements PermissionCallback {
    }

    /**
     * A pending request: the full list of permissions asked for and who gets the answer.
     */
    public static class PermissionRequest {
        final String[] permissions;
        final PermissionCallback callback;
        boolean allGranted;

        public PermissionRequest(String[] permissions, PermissionCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }

    /**
     * Request codes stay within 0..255; the map gives the request of each pending code. Both are
     * shared by every activity of the process.
     */
    public static int lastPermissionRequestCode = 0;
    public static SparseArray<PermissionRequest> permissionRequests;

    /**
     * The pool of native ads the screen's fragments show. HomeFragment creates it on demand.
     */
    public NativeAdLoader nativeAdLoader;

    public Toolbar toolbar;
    private BannerAdView bannerAdView;
    private NABLoadingView loadingView;

    /**
     * Fragments between their onStart and their removal, the most recent last.
     */
    private final List<BaseNABFragment> registeredFragments = new ArrayList<>();
    private final List<PermissionRequest> deferredPermissionResults = new ArrayList<>();
    private boolean dispatchingBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, TAG, getClass().getSimpleName() + ".onCreate()");
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        toolbar = newToolbar(this);
        toolbar.setVisibility(isToolbarVisible() ? View.VISIBLE : View.GONE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout fragmentContainer = new FrameLayout(this);
        fragmentContainer.setId(R.id.fragment_container);
        root.addView(fragmentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (showAds()) {
            bannerAdView = new BannerAdView(this);
            root.addView(bannerAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.banner_ad_height)));
            bannerAdView.adView.loadAd();
        }

        setContentView(root);
        setSupportActionBar(toolbar);
        if (isToolbarVisible()) {
            setupActionBar();
        }

        if (isNativeAdsEnabled()) {
            initNativeAdManager();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAdLoader != null) {
            nativeAdLoader.resume();
        }
    }

    /**
     * Permission answers held for a DeferredPermissionCallback are given here, in the order they
     * arrived, once each.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!deferredPermissionResults.isEmpty()) {
            List<PermissionRequest> results = new ArrayList<>(deferredPermissionResults);
            deferredPermissionResults.clear();
            for (PermissionRequest request : results) {
                request.callback.onPermissionResult(this, request.allGranted);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (nativeAdLoader != null) {
            BaseNABApp.getEventBus().unregister(nativeAdLoader);
            nativeAdLoader.isDestroyed = true;
            nativeAdLoader.handler.removeCallbacksAndMessages(null);
        }
        if (bannerAdView != null && bannerAdView.adView != null) {
            bannerAdView.destroyAd();
        }
        registeredFragments.clear();
        super.onDestroy();
    }

    /* Hooks */

    /**
     * Whether the toolbar shows from the start; screens that don't want it by default call
     * setupActionBar when they do.
     */
    protected boolean isToolbarVisible() {
        return false;
    }

    /**
     * Screens with the navigation drawer show the drawer toggle instead of the Up arrow.
     */
    protected boolean isDrawerEnabled() {
        return false;
    }

    protected boolean hasHomeButton() {
        return false;
    }

    protected boolean hasBackButton() {
        return true;
    }

    /**
     * Whether a banner ad runs under the content.
     */
    protected boolean showAds() {
        return false;
    }

    /**
     * Called when a fragment registers, that is when it first starts.
     */
    protected void onFragmentAttached(BaseNABFragment fragment) {
    }

    /**
     * Called when a fragment's animation ends (or it has none), entering or going away.
     */
    protected void onFragmentDetached(BaseNABFragment fragment) {
    }

    protected boolean isNativeAdsEnabled() {
        return false;
    }

    protected int getNativeAdPoolSize() {
        return AdConfig.getInstance().poolSize;
    }

    protected long getNativeAdRefreshInterval() {
        return AdConfig.getInstance().poolRefreshRate;
    }

    /**
     * Whether the pool loads ads ahead of being shown and keeps refreshing them.
     */
    protected boolean shouldPreloadNativeAds() {
        return false;
    }

    /**
     * Creates the pool of native ads and puts it on the event bus, where the ad config reaches it;
     * it starts loading on resume.
     */
    public final void initNativeAdManager() {
        nativeAdLoader = new NativeAdLoader(this, getNativeAdPoolSize(), getNativeAdRefreshInterval(),
                shouldPreloadNativeAds());
        BaseNABApp.getEventBus().register(nativeAdLoader);
    }

    /* Toolbar */

    /**
     * A toolbar in the app's colours: the screen's own, or one a fragment puts over its content.
     */
    static Toolbar newToolbar(Context context) {
        Context barContext = new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        Toolbar bar = new Toolbar(barContext);
        bar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.actionBarSize});
        try {
            bar.setBackgroundColor(attrs.getColor(0, 0xFF303030));
            bar.setMinimumHeight(attrs.getDimensionPixelSize(1, 0));
        } finally {
            attrs.recycle();
        }
        ViewCompat.setElevation(bar, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics()));
        return bar;
    }

    /**
     * Shows the toolbar with the Up arrow when the screen has a back or home button.
     */
    public final void setupActionBar() {
        toolbar.setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled((hasBackButton() || hasHomeButton()) && !isDrawerEnabled());
        }
    }

    public final void setToolbarElevation(float elevation) {
        ViewCompat.setElevation(toolbar, elevation);
    }

    public final void setHomeAsUpIndicator(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(resId);
        }
    }

    /**
     * The height the toolbar takes above the content, 0 while it is hidden. Before the first
     * layout it is the theme's action bar size.
     */
    public final int getToolbarHeight() {
        if (toolbar == null || toolbar.getVisibility() != View.VISIBLE) {
            return 0;
        }
        return toolbar.getHeight() > 0 ? toolbar.getHeight() : toolbar.getMinimumHeight();
    }

    /**
     * Up goes to the fragment that has the toolbar, else it works as Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            BaseActionBarFragment owner = getToolbarOwner();
            if (owner == null || !owner.onNavigationClick()) {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes to the top fragment first; it falls back to the back stack and finishing. A
     * fragment that passes Back on to the activity gets the plain handling.
     */
    @Override
    public void onBackPressed() {
        if (!dispatchingBack) {
            dispatchingBack = true;
            try {
                BaseNABFragment top = getTopFragment();
                if (top instanceof BaseActionBarFragment && ((BaseActionBarFragment) top).onBackPressed()) {
                    return;
                }
                if (top instanceof BaseBackHandledFragment && ((BaseBackHandledFragment) top).onBackPressed()) {
                    return;
                }
            } finally {
                dispatchingBack = false;
            }
        }
        super.onBackPressed();
    }

    /**
     * Hides the status and navigation bars until the user swipes them back.
     */
    public final void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /* Fragments */

    public final void registerFragment(BaseNABFragment fragment) {
        if (!registeredFragments.contains(fragment)) {
            registeredFragments.add(fragment);
            onFragmentAttached(fragment);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Called at the end of a fragment's animations; only a fragment on its way out is let go.
     * onFragmentDetached hears every such end, an entering fragment's too.
     */
    public final void unregisterFragment(BaseNABFragment fragment) {
        if (fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached()) {
            onFragmentDetached(fragment);
            return;
        }
        if (registeredFragments.remove(fragment)) {
            onFragmentDetached(fragment);
            supportInvalidateOptionsMenu();
        }
    }

    final boolean isRegistered(BaseNABFragment fragment) {
        return registeredFragments.contains(fragment);
    }

    /**
     * The most recent registered fragment still on screen, or null.
     */
    final BaseNABFragment getTopFragment() {
        for (int i = registeredFragments.size() - 1; i >= 0; i--) {
            BaseNABFragment fragment = registeredFragments.get(i);
            if (fragment.isAdded() && !fragment.isRemoving() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * The top fragment that puts its title and menu on this activity's toolbar, or null.
     */
    final BaseActionBarFragment getToolbarOwner() {
        for (int i = registeredFragments.size() - 1; i >= 0; i--) {
            BaseNABFragment fragment = registeredFragments.get(i);
            if (fragment instanceof BaseActionBarFragment && fragment.isAdded() && !fragment.isRemoving()
                    && ((BaseActionBarFragment) fragment).usesActivityToolbar()) {
                return (BaseActionBarFragment) fragment;
            }
        }
        return null;
    }

    public final void addFragment(Fragment fragment, String tag) {
        addFragment(fragment, tag, false, false);
    }

    public final void addFragment(Fragment fragment, String tag, boolean addToBackStack) {
        addFragment(fragment, tag, addToBackStack, false);
    }

    /**
     * Adds the fragment over those already in the container. An animated one slides in from the
     * bottom; a back-stack entry takes the fragment's tag as its name.
     */
    public final void addFragment(Fragment fragment, String tag, boolean addToBackStack, boolean animated) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(R.anim.custom_slide_in_bottom, R.anim.custom_slide_out_bottom,
                    R.anim.custom_slide_in_bottom, R.anim.custom_slide_out_bottom);
        }
        transaction.add(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    public final void addFragmentAnimated(Fragment fragment, String tag, boolean addToBackStack) {
        addFragment(fragment, tag, addToBackStack, true);
    }

    /**
     * Puts the fragment over the others in place of the one that has the same tag, if any.
     */
    public final void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment previous = getSupportFragmentManager().findFragmentByTag(tag);
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    public final void removeFragment(Fragment fragment, boolean animated) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(0, R.anim.custom_slide_out_bottom);
        }
        transaction.remove(fragment).commitAllowingStateLoss();
    }

    /**
     * Takes the fragment off the screen. With popHistory, a fragment that was added to the back
     * stack is popped together with its entry; otherwise it is removed, with the exit animation
     * when animated.
     */
    public final void popFragment(Fragment fragment, int exitAnimation, boolean animated, boolean popHistory) {
        FragmentManager manager = getSupportFragmentManager();
        String tag = fragment.getTag();
        if (popHistory && tag != null) {
            for (int i = manager.getBackStackEntryCount() - 1; i >= 0; i--) {
                if (tag.equals(manager.getBackStackEntryAt(i).getName())) {
                    manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }
        }
        FragmentTransaction transaction = manager.beginTransaction();
        if (animated) {
            transaction.setCustomAnimations(0, exitAnimation);
        }
        transaction.remove(fragment).commitAllowingStateLoss();
    }

    public final Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /* Loading overlay */

    public final void showLoading() {
        showLoading(getString(R.string.loading), true, false, false);
    }

    public final void showLoadingResource(int textId) {
        showLoading(getString(textId), true, false, false);
    }

    /**
     * Covers the screen with the loading view until hideLoading.
     *
     * @param determinate shows a bar that setLoadingProgress fills instead of a spinner
     * @param showAds     shows a native ad under the progress
     */
    public final void showLoading(String title, boolean showBackground, boolean determinate, boolean showAds) {
        if (loadingView == null) {
            loadingView = new NABLoadingView(this);
            addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        loadingView.setTitle(title);
        loadingView.setShowBackground(showBackground);
        loadingView.setDeterminate(determinate);
        loadingView.setShowAds(showAds);
        loadingView.setVisibility(View.VISIBLE);
        loadingView.bringToFront();
    }

    /**
     * @param progress 0..100 of a determinate loading view
     */
    public final void setLoadingProgress(int progress) {
        if (loadingView != null) {
            loadingView.setProgress(progress);
        }
    }

    public final void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /* Messages and dialogs */

    public final void showMessage(int textId) {
        if (!isFinishing()) {
            Toast.makeText(this, textId, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showErrorResource(int textId, NABErrorDialog.ErrorListener listener) {
        showErrorMessage(getString(textId), listener);
    }

    /**
     * A message with an OK button; the listener, if any, hears the OK.
     */
    public final void showErrorMessage(String message, NABErrorDialog.ErrorListener listener) {
        NABErrorDialog dialog = NABErrorDialog.newInstance(message);
        dialog.errorListener = listener;
        showDialog(dialog, "error-dialog");
    }

    public final void showInfoDialog(String title, String message, NABBaseDialog.DialogListener listener) {
        NABInfoDialog dialog = NABInfoDialog.newInstance(title, message);
        dialog.setListener(listener);
        showDialog(dialog, "info-dialog");
    }

    /**
     * Shows the dialog unless the screen is going away; after the state was saved the dialog is
     * shown all the same and is not restored.
     */
    private void showDialog(NABBaseDialog dialog, String tag) {
        if (isFinishing()) {
            return;
        }
        getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * Finishes with the result code and the [key, value] pairs as the result's extras.
     */
    public final void finishWithResult(int resultCode, Serializable[] keyValuePairs) {
        Intent data = new Intent();
        data.putExtras(MiscUtils.createBundle(keyValuePairs));
        setResult(resultCode, data);
        finish();
    }

    /* Permissions */

    /**
     * Answers the requests stored in permissionRequests; the code is forgotten once answered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionRequests == null) {
            return;
        }
        PermissionRequest request = permissionRequests.get(requestCode);
        permissionRequests.remove(requestCode);
        if (request == null) {
            return;
        }
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        request.allGranted = allGranted;
        if (request.callback instanceof DeferredPermissionCallback) {
            deferredPermissionResults.add(request);
        } else {
            request.callback.onPermissionResult(this, allGranted);
        }
    }
}
