/*
 * Shows one asset package the user does not own yet, with its banner, title, description, badge
 * and purchase button, and drives the buy-then-download flow for it. The root layout is taken from
 * a small view pool held by the pool owner and given back to it in onDestroy. Download state
 * arrives as local broadcasts while resumed and is replayed on the main handler; queue success or
 * failure arrives on the event bus while started. Binding can be put off through RefreshHandler
 * until the data source is expanded, and subclasses differ only in the asset type they report.
 */
package com.zalsavel.fuzel.assetsbrowser.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.accounts.BaseAccountActivity;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.components.NABConfirmDialog;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.common.components.NABRetryView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.fill.FillUnboughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.frame.FrameUnboughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.label.LabelUnboughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.sticker.StickerUnboughtPackageFragment;
import com.zalsavel.fuzel.screens.components.PurchaseButton;
import com.zalsavel.fuzel.store.data.PFPackage;
import com.zalsavel.fuzel.store.data.PackageImage;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.List;

import unnamed.PickerDebug;
import unnamed.AssetViewHolder;
import unnamed.SharedBitmapLoader;
import unnamed.HttpUtils;
import unnamed.ImageRequest;
import unnamed.ImageSizes;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.PackageError;
import unnamed.PackageEvent;
import com.squareup.otto.Subscribe;
import unnamed.PackageFragmentHolder;
import unnamed.SizeF;
import unnamed.StoreManager;
import unnamed.AccountManager;
import unnamed.AppTypefaces;
import unnamed.Analytics;

/**
 * Abstract base for the frame, sticker, label and fill unbought-package pages; getAssetType tells
 * them apart with instanceof checks, so a new subclass must also be added there or it reports null
 * to analytics.
 */
public abstract class BaseUnboughtPackageFragment extends BasePackageFragment {

    /**
     * Gates only the banner-load debug log in bindPackage.
     */
    private static final boolean DEBUG = PickerDebug.enabled;

    View layoutView;
    NABImageView bannerImage;
    TextView titleView;
    TextView descriptionView;
    PurchaseButton purchaseButton;
    ProgressBar loadingBar;
    ImageView badgeView;
    NABRetryView retryView;

    /**
     * Stays null while the pool owner has no entry for packageId; onCreateView, onResume and
     * onRetryClicked each try to resolve it again, and every UI callback checks it before use.
     */
    public PFPackage packageData;

    /**
     * Read from the fragment arguments in onCreate; with no arguments all three keep their
     * defaults (false, null, false). Every use tests trialModeEnabled first with &&, so the list
     * is not read while trial mode is off.
     */
    private boolean trialModeEnabled;
    private List<Integer> trialPackageIds;
    private boolean showBannerOnly;

    protected int layoutResId = R.layout.frag_base_unbought_package;

    /**
     * Receiver callbacks are replayed through this handler so view updates happen on its thread;
     * onPause clears its queue.
     */
    private Handler handler = new Handler();

    /**
     * Reacts only to broadcasts whose "package-id" matches this fragment's packageId. The states
     * handled are -1 (failed, shows retry), 3 (queued), 1 (started, progress 0) and 2 (progress);
     * others are ignored. Each runnable checks again that the fragment is active and still shows
     * the same package, because it runs later than the broadcast.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int packageId = intent.getIntExtra("package-id", -1);
            if (packageId == BaseUnboughtPackageFragment.this.packageId) {

                // A broadcast without "download-state" defaults to 1, so it is treated as a
                // download start and resets progress to 0.
                switch (intent.getIntExtra("download-state", 1)) {
                    case -1:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActive() || packageData == null || packageData.getPackageId() != packageId) {
                                    return;
                                }
                                showRetryView();

                            }
                        });
                        break;

                    // onDownloadQueued does its own active and package checks, so none are
                    // repeated here.
                    case 3:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDownloadQueued(packageId);
                            }
                        });
                        break;

                    case 1:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActive() || packageData == null || packageData.getPackageId() != packageId) {
                                    return;
                                }

                                // Mode 3 is the progress display; the mode is switched only when
                                // needed, then the progress is set.
                                if (purchaseButton.getMode() != 3) {
                                    purchaseButton.setMode(3);
                                }
                                purchaseButton.setProgress(0);
                            }
                        });
                        break;

                    case 2:
                        // The percent is read here, before posting, so the runnable captures a
                        // plain value; a missing extra means 0.
                        final int downloadPercent = intent.getIntExtra("download-progress", 0);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isActive() || packageData == null || packageData.getPackageId() != packageId) {
                                    return;
                                }

                                if (purchaseButton.getMode() != 3) {
                                    purchaseButton.setMode(3);
                                }
                                purchaseButton.setProgress(downloadPercent);
                            }
                        });
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private SharedBitmapLoader imageLoader;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        imageLoader = SharedBitmapLoader.getFilter();

        // Arguments are optional; see the trial and banner-only fields for the defaults.
        Bundle args = getArguments();
        if (args != null) {
            trialModeEnabled = args.getBoolean("trial-mode-enabled", false);
            trialPackageIds = args.getIntegerArrayList("trial-package-list");
            showBannerOnly = args.getBoolean("show-banner-only", false);
        }

        // handleMessage calls bindPackage for message 21331, which is how a deferred bind from
        // bindPackage completes.
        loadHandler = new RefreshHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        if (getActivity() != null) {
            // Hosts are bound before getPoolOwner is used below, since packageData and the view
            // pool both come from it.
            bindHosts(getActivity());
        }

        // Resolved by packageId; when there is no pool owner, packageData stays null and the retry
        // view is shown further down.
        packageData = getPoolOwner() != null ? getPoolOwner().getPackageAt(packageId) : null;

        // Try to get an inflated layout from pool
        View gotLayout = null;

        if (getPoolOwner() != null && getPoolOwner().getAssetViews() != null) {
            AssetViewHolder manager = getPoolOwner().getAssetViews();
            // Takes the oldest pooled view (index 0), so the inflate below is skipped when any
            // view is waiting.
            if (manager.overlayViews.size() > 0) {
                if (AssetViewHolder.enabled) {
                    Crashlytics.log(Log.INFO, "LayoutPoolManager", "Get a un-bought layout from pool");
                }
                gotLayout = manager.overlayViews.remove(0);
            }
        }
        layoutView = gotLayout;

        // No reusable layout found, re-create it
        if (layoutView == null) {
            // The orientation comes from the application's resources, not the activity's, and
            // picks the portrait or landscape layout.
            int configOrientation = BaseNABApp.getInstance().getResources().getConfiguration().orientation;
            layoutView = inflater.inflate(configOrientation == Configuration.ORIENTATION_PORTRAIT ?
                    R.layout.frag_base_unbought_package : R.layout.frag_base_unbought_package_land, container, false);

        }

        layoutView.setVisibility(View.VISIBLE);

        // The child views are looked up again every time, because a pooled layout may come from
        // another fragment instance.
        bannerImage = (NABImageView) layoutView.findViewById(R.id.banner_image);
        titleView = (TextView) layoutView.findViewById(R.id.txt_title);
        descriptionView = (TextView) layoutView.findViewById(R.id.txt_description);
        purchaseButton = (PurchaseButton) layoutView.findViewById(R.id.btn_purchase);
        loadingBar = (ProgressBar) layoutView.findViewById(R.id.banner_loading);
        badgeView = (ImageView) layoutView.findViewById(R.id.badge);
        retryView = (NABRetryView) layoutView.findViewById(R.id.retry_view);

        // setOnClickListener replaces the listener, so a reused view no longer calls back into the
        // fragment that owned it before.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPurchaseClicked();
            }
        });

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRetryClicked();
            }
        });

        // The banner bitmap is kept when the view detaches; it is released explicitly by
        // resetImage in onDestroy and before each new load.
        bannerImage.setAutoReleaseBitmapOnDetached(false);

        // With no package data, the retry view is the only way forward; onRetryClicked looks the
        // package up again and binds it.
        if (packageData != null) {
            bindPackage();
        } else {
            showRetryView();
        }

        return layoutView;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so download broadcasts are handled only
        // while resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD"));

        if (packageData == null && getPoolOwner() != null) {
            packageData = getPoolOwner().getPackageAt(packageId);
        }

        // Banner-only pages never announce themselves. Otherwise, if StoreManager reports the
        // package available (allowing for trial mode on the owner), a PackageFragmentHolder is
        // posted on the bus one second later.
        if (packageData != null && !showBannerOnly) {

            boolean supportBroken = getPoolOwner() != null && getPoolOwner().isTrialMode();
            if (StoreManager.isPackageAvailable(packageData, supportBroken)) {
                layoutView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.getEventBus().post(new PackageFragmentHolder(BaseUnboughtPackageFragment.this, packageData));
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        // Drops receiver runnables that are still pending, so no view update runs after the
        // fragment is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the @Subscribe methods below get events only while
        // started.
        App.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        App.getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Clears the banner before the layout goes back to the pool, so the next user does not
        // show this package's image.
        bannerImage.resetImage();

        // Recycle layoutView to the allocated pool.
        if (getPoolOwner() != null && getPoolOwner().getAssetViews() != null) {
            AssetViewHolder manager = getPoolOwner().getAssetViews();
            if (layoutView != null) {
                if (AssetViewHolder.enabled) {
                    Crashlytics.log(Log.INFO, "LayoutPoolManager", "Recycle a un-bought layout to pool");
                }
                manager.overlayViews.add(layoutView);
                // Caps the pool: after the add, a size above two drops the oldest entry. With two
                // pooled views, adding makes three and index 0 is removed, leaving two.
                if (manager.overlayViews.size() > 2) {
                    if (AssetViewHolder.enabled) {
                        Crashlytics.log(Log.INFO, "LayoutPoolManager", "Pool is full. Remove a layout.");
                    }
                    manager.overlayViews.remove(0);
                }

            }
        }
    }

    /**
     * Fills all views from packageData. It returns early if the activity is gone. While the
     * owner's data source is not expanded, it only schedules a later bind through loadHandler and
     * leaves the views untouched.
     */
    private void bindPackage() {

        BaseNABActivity activity = (BaseNABActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (getPoolOwner() != null && !getDataSource().isExpanded()) {
            loadHandler.scheduleLoad();
            return;
        }

        titleView.setText(packageData.getName());
        descriptionView.setTypeface(AppTypefaces.getInstance().getLightTypeface(activity));
        descriptionView.setText(packageData.getDescription());

        String detailUrl = packageData.getDetailUrl();
        // An empty detail URL means no banner to load, so the spinner is hidden at once. Otherwise
        // the spinner stays until one of the two listeners below fires, on success or on failure.
        if (!TextUtils.isEmpty(detailUrl)) {
            if (DEBUG) Crashlytics.log(Log.DEBUG, "BaseUnboughtPackageFragment", "Load package banner: " + detailUrl);

            PackageImage image = new PackageImage(detailUrl);
            bannerImage.resetImage();
            loadingBar.setVisibility(View.VISIBLE);

            SizeF sizeF = ImageSizes.getDetailImageSize();
            // The float detail size is cut to ints by the casts, so a width of 320.7 is requested
            // as 320.
            ImageRequest request = new ImageRequest((int) sizeF.width, (int) sizeF.height);

            bannerImage.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(NABImageView view, String path) {
                    loadingBar.setVisibility(View.GONE);
                }
            });

            bannerImage.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
                @Override
                public void onLoadFailed() {
                    loadingBar.setVisibility(View.GONE);
                }
            });


            imageLoader.loadAsync(bannerImage, image, request);

        } else {
            loadingBar.setVisibility(View.GONE);
        }

        // A package gets trial handling only when trial mode is on and its id is in the argument
        // list.
        boolean trialAvailable = trialModeEnabled && trialPackageIds.contains(packageData.getPackageId());

        // Badges show only for packages neither purchased nor downloaded, with a fixed priority:
        // trial, then free, then sale, then new. A free package that is also discounted shows the
        // free badge.
        if (!packageData.isPurchased() && !packageData.isDownloaded()) {
            if (trialAvailable) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setImageResource(R.drawable.package_trial_badge);  // Trial badge on top of discount or new badge
            } else if (packageData.isFree()) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setImageResource(R.drawable.package_free_badge);
            } else if (packageData.isDiscounted()) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setImageResource(R.drawable.package_sale_badge);
            } else if (packageData.isNew()) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setImageResource(R.drawable.package_new_badge);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        } else {
            badgeView.setVisibility(View.GONE);
        }

        // The order of the checks decides the button. Downloaded and owned or free gives mode 2;
        // downloading gives mode 3 with the stored percent; free, purchased and trial give mode 0
        // with a label; discounted gives mode 1 with both prices; anything else gives mode 0 with
        // the price. A downloaded package that is neither purchased nor free falls through to the
        // later cases.
        if (packageData.isDownloaded() && (packageData.isPurchased() || packageData.isFree())) {
            purchaseButton.setMode(2);
        } else if (packageData.isDownloading()) {
            purchaseButton.setMode(3);
            purchaseButton.setProgress(packageData.getLocalPackage().getDownloadPercent());
        } else if (packageData.isFree()) {
            purchaseButton.setMode(0);
            purchaseButton.setPriceString(0, getString(R.string.free_package_price_string));
        } else if (packageData.isPurchased()) {
            purchaseButton.setMode(0);
            purchaseButton.setPriceString(0, getString(R.string.download));
        } else if (trialAvailable) {
            purchaseButton.setMode(0);
            purchaseButton.setPriceString(0, getString(R.string.try_out));
        } else if (packageData.isDiscounted()) {
            purchaseButton.setMode(1);
            purchaseButton.setPrice(packageData.getDiscountPrice());
            purchaseButton.setOldPrice(packageData.getPrice());
        } else {
            purchaseButton.setMode(0);
            purchaseButton.setPrice(packageData.getPrice());
        }

        // The retry view follows the stored download-failed flag on every bind, so a past failure
        // stays visible after a rebind.
        if (packageData.isDownloadFailed()) {
            showRetryView();
        } else {
            hideRetryView();
        }
    }

    /**
     * Flow after the guards: purchased but not downloaded starts a download; a trial package
     * starts a trial download; a signed-out user is asked to sign in; otherwise a confirm dialog
     * leads to deliverPendingResults.
     */
    public final void onPurchaseClicked() {

        if (!HttpUtils.isNetworkAvailable(getActivity())) {
            showToast(com.zalsavel.fuzel.app.R.string.no_network_connection);
            return;
        }

        // Clicks are ignored while downloading and once downloaded, except for a downloaded trial
        // package, which can still go on to purchase.
        if (packageData == null || packageData.isDownloading() || (packageData.isDownloaded() && !packageData.isTrial())) {
            return;
        }

        // Do log event
        Analytics.getInstance().trackItem(getLogName(), packageData.getPackageId() + "", packageData.getName(), getAssetType(), "click");

        // The click event is logged before the branch, so it is counted even when sign-in is then
        // required.
        if (!packageData.isDownloaded() && packageData.isPurchased()) {
            // Start downloading for existing package (which has been purchased before)
            startDownload(false);

        } else if (trialModeEnabled && trialPackageIds.contains(packageData.getPackageId())) {
            startDownload(true);

        } else if (!AccountManager.isLoggedIn()) {

            if (getActivity() instanceof BaseAccountActivity) {
                BaseAccountActivity accountActivity = (BaseAccountActivity) getActivity();
                accountActivity.showSignInRequiredDialog();
            } else {
                showStatus(R.string.sign_in_required_detailed);
            }

        } else {

            showConfirmDialogResources(R.string.ab_dialog_purchase_title, R.string.ab_dialog_purchase_message, R.string.yes, R.string.no, new NABConfirmDialog.ConfirmListener() {
                @Override
                public void onPositiveClick() {
                    deliverPendingResults();
                }

                @Override
                public void onNegativeClick() {
                    // Do nothing
                }
            });

        }
    }

    /**
     * Called from the receiver's queued state. It sets the same mode 2 that bindPackage uses for
     * an owned, downloaded package, then announces the fragment on the bus as onResume does.
     */
    public void onDownloadQueued(int packageId) {
        if (!isActive() || packageData == null || packageData.getPackageId() != packageId) {
            return;
        }
        purchaseButton.setMode(2);
        App.getEventBus().post(new PackageFragmentHolder(BaseUnboughtPackageFragment.this, packageData));
    }

    /**
     * Only starts the request; button progress and retry state come back later through the
     * broadcasts and the bus events below.
     */
    private void startDownload(boolean trialMode) {
        StoreManager.getInstance().downloadPackage(packageData.getPackageId(), trialMode);
    }

    /**
     * Buys the package on the server, then downloads it. Unlike onPurchaseClicked, this does no
     * sign-in check and no confirm dialog, so onRetryClicked reaches it directly.
     */
    private void deliverPendingResults() {

        if (!HttpUtils.isNetworkAvailable(getActivity())) {
            showErrorText("No Internet connection");
            return;
        }

        showLoadingResource(R.string.loading_purchasing);

        StoreManager.getInstance().purchasePackage(packageId, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {

                hideLoading();

                // The server's "You already have this package" error counts as success: the
                // download still starts, but because e is not null the purchase analytics event is
                // skipped.
                if (e != null && !e.getMessage().equals("You already have this package")) {
                    showErrorText(e.getMessage());
                    return;
                }

                // Log action
                if (e == null) {
                    Analytics.getInstance().trackItem(getLogName(), packageData.getPackageId() + "", packageData.getName(), packageData.getType(), "purchase");
                }

                // Purchased or already owned
                startDownload(false);

            }
        });

    }


    /**
     * Bus events reach this method only between onStart and onStop. Events for other packages are
     * ignored by comparing ids.
     */
    @Subscribe
    public void onQueueDownloadPackageSuccessful(PackageEvent event) {

        if (packageData != null && event.pfPackage.getPackageId() == packageData.getPackageId()) {
            // Start download successful
            purchaseButton.setMode(3);

        }
    }

    /**
     * A failed queue attempt for this package shows the retry view; a later tap on it goes through
     * onRetryClicked.
     */
    @Subscribe
    public void onQueueDownloadPackageFailed(PackageError packageError) {

        if (packageData != null && packageError.pfPackage.getPackageId() == packageData.getPackageId()) {
            // Start download failed
            showRetryView();

        }
    }

    /**
     * With no package data, this only tries the lookup and bind again. Otherwise it hides the
     * retry view and repeats the step that fits the package: a normal download if purchased, a
     * trial download if trial-eligible, or the purchase itself.
     */
    protected final void onRetryClicked() {

        if (packageData == null) {
            if (getPoolOwner() != null) {
                packageData = getPoolOwner().getPackageAt(packageId);
                if (packageData != null) {
                    bindPackage();
                }
            }
        } else {

            hideRetryView();

            if (packageData.isPurchased()) {
                // Retry failed downloading
                startDownload(false);
            } else if (trialModeEnabled && trialPackageIds.contains(packageData.getPackageId())) {
                // Retry downloading for started trial mode
                startDownload(true);
            } else {
                // Retry purchasing for the package
                deliverPendingResults();
            }

        }
    }

    /**
     * The names are the analytics asset types; the fill page reports "pattern". Any other subclass
     * gets null.
     */
    @Override
    protected final String getAssetType() {
        if (this instanceof FrameUnboughtPackageFragment) {
            return "frame";
        } else if (this instanceof StickerUnboughtPackageFragment) {
            return "sticker";
        } else if (this instanceof LabelUnboughtPackageFragment) {
            return "label";
        } else if (this instanceof FillUnboughtPackageFragment) {
            return "pattern";
        }
        return null;
    }

    private void showRetryView() {
        retryView.setVisibility(View.VISIBLE);
    }

    private void hideRetryView() {
        retryView.setVisibility(View.GONE);
    }

    /**
     * fragmentRef comes from FragmentHandler. The handler does nothing once the fragment is gone
     * or its activity is finishing, which keeps a late bind away from dead views. Only message
     * 21331 is handled here.
     */
    static final class RefreshHandler extends FragmentHandler {
        public RefreshHandler(BasePackageFragment packageFragment) {
            super(packageFragment);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);

            BaseUnboughtPackageFragment fragment = null;
            if (fragmentRef != null) {
                fragment = (BaseUnboughtPackageFragment) fragmentRef.get();
            }

            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            switch (message.what) {
                case 21331:
                    fragment.bindPackage();
            }

        }
    }

}
