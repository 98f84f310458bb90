/*
 * Base fragment for a paged store browser of one asset type. It takes the store's package list,
 * filters and orders it, and shows one pager page per package, with a tab bar above and a blurred
 * backdrop and optional banner ad behind. Package data flows from StoreManager through
 * filterPackages into showPackages, which builds the AssetPagerAdapter and restores the selected
 * page. Event-bus callbacks, registered between onStart and onStop, reload or patch that list when
 * the store or account changes. The int -2147483646 marks "no package" or "not found" throughout,
 * and leaving goes through dispatchResult or dispatchCancelResult, which hand a result bundle to
 * the reverse view transition.
 */
package com.zalsavel.fuzel.assetsbrowser.base;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.ads.BannerAdView;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.components.NABBlurBackgroundView;
import com.zalsavel.common.components.NABPlaceholderView;
import com.zalsavel.common.components.NABRetryView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.collection.CollectionAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.fill.FillAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.frame.FrameAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.label.LabelAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.manage_orders.AssetBrowserManagePackActivity;
import com.zalsavel.fuzel.assetsbrowser.sticker.StickerAssetBrowserDataFragment;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.screens.asset_browser.ViewFreePacksActivity;
import com.zalsavel.fuzel.screens.asset_browser.ViewNewPacksActivity;
import com.zalsavel.fuzel.screens.asset_browser.ViewPromoPacksActivity;
import com.zalsavel.fuzel.screens.components.AssetTopBar;
import com.zalsavel.fuzel.store.data.BannerImage;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPrefs;
import unnamed.AssetLoaderHolder;
import unnamed.AssetLoaderManager;
import unnamed.AssetPagerAdapter;
import unnamed.AssetTitles;
import unnamed.AssetViewHolder;
import unnamed.AssetBrowserHost;
import unnamed.SharedBitmapLoader;
import unnamed.FileUtils;
import unnamed.EditorHost;
import unnamed.ExpandableListener;
import unnamed.FeatureFlags;
import unnamed.FileCleanup;
import unnamed.FuzelStore;
import unnamed.ImageCacheManager;
import unnamed.KeyValueStore;
import unnamed.ListUtils;
import unnamed.LoadSuccessEvent;
import unnamed.ErrorEvent;
import unnamed.LoaderController;
import unnamed.Logger;
import unnamed.MenuItemHelper;
import unnamed.PackageFilter;
import unnamed.PackageFragmentHolder;
import unnamed.PageIndexProvider;
import unnamed.PositionHolder;
import unnamed.RecyclerPools;
import unnamed.StoreManager;
import com.squareup.otto.Subscribe;
import android.support.v4.view.ViewCompat;
import unnamed.AdConfig;
import unnamed.ViewTransitionManager;
import unnamed.TransitionPair;
import unnamed.Transition;
import unnamed.IndicatorDecoration;
import unnamed.ViewAnimations;

public abstract class BaseAssetBrowserDataFragment extends BaseActionBarFragment
        implements ExpandableListener, AssetBrowserHost, PageIndexProvider, FuzelStore {
    /**
     * Gates the debug logging to Crashlytics and Logger in the methods below.
     */
    public static final boolean debugEnabled = FeatureFlags.enabled;

    @Bind(R.id.top_bar)
    public AssetTopBar mAssetTopBar;

    @Bind(R.id.blur_background)
    protected NABBlurBackgroundView mBlurBackgroundView;

    @Bind(R.id.view_pager)
    public ABViewPager mViewPager;

    @Bind(R.id.custom_banner_ad)
    protected BannerAdView mCustomBannerAd;

    @Bind(R.id.placeholder)
    public NABPlaceholderView mPlaceholderView;

    @Bind(R.id.retry_view)
    protected NABRetryView mRetryView;

    /**
     * Layout inflated in onCreateContentView; a subclass may assign another before the view is
     * created, as long as it holds every id the binder requires.
     */
    protected int layoutRes = R.layout.frag_base_asset_browser;

    /**
     * Asset id from the arguments, or -2147483646 when none was given.
     */
    protected int initialAssetId;
    /**
     * Starts at the sentinel so onCreate can tell whether state restore supplied an id; only then
     * is resolveSelectedPackage consulted.
     */
    public int selectedPackageId = -2147483646;
    /**
     * Integer.MIN_VALUE means not yet set; onCreate replaces it with the restored id or with
     * initialAssetId.
     */
    public int selectedAssetId = Integer.MIN_VALUE;

    public View rootView;
    /**
     * Set on restore or in onTransitionEnd; updateBlurBackground does nothing while it is false,
     * and isExpanded reports it.
     */
    private boolean ready = false;      // Ready to use

    protected boolean signOutDisabled;
    protected String signOutReason;
    protected ArrayList<Integer> usingPackageIds;
    /**
     * Package ids in display order; passed to PackageFilter.filterByIds, rewritten by showPackages
     * and saved across recreation.
     */
    protected List<Integer> packageOrder;
    /**
     * Optional whitelist from the arguments; null means no whitelist filtering.
     */
    private List<Integer> displayPackageIds;
    private MenuItem freeMenuItem;
    public boolean trialMode;
    /**
     * Ids moved to the front of the list in trial mode and handed to the top bar.
     */
    private List<Integer> trialPackageIds;
    public boolean bannerOnly;
    protected boolean showManagePacks;

    public EditorHost hostCallbacks;
    protected AssetViewHolder selectionState;
    protected RecyclerPools previewCaches;

    protected boolean interactive = true;
    public boolean backKeyAllowed = true;

    // Preloading support
    public int preloadCount;
    public int pageWidth = 100;
    public int itemWidth = 100;
    public int spacing = 10;
    public int padding = 10;
    /**
     * Used in showPackages and onDestroy without a null check, so it must be assigned before the
     * content view is created.
     */
    public ImageCacheManager pageCounter;

    public AssetPagerAdapter pagerAdapter;
    List<PFPackage> packages;
    /**
     * Filtered list last passed to showPackages; pager positions index into this list, while
     * packages holds the full sorted store list.
     */
    List<PFPackage> visiblePackages;

    /**
     * Set only by onBackPressed; makes onDestroy detach the pager adapter.
     */
    private boolean backPressed;

    /**
     * Registered on each new pager adapter, so any notifyDataSetChanged, such as the one in
     * onPackageDownloaded, re-evaluates the banner ad for the current page.
     */
    private DataSetObserver pagerObserver = new DataSetObserver() {
        @Override
        public final void onChanged() {
            updateBannerAd(mViewPager.getCurrentItem());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored state marks the fragment ready without waiting for onTransitionEnd; a missing
        // asset id reads as -1.
        if (savedInstanceState != null) {
            backKeyAllowed = savedInstanceState.getBoolean("back-key-allowed");
            ready = true;
            selectedPackageId = savedInstanceState.getInt("selected-package");
            selectedAssetId = savedInstanceState.getInt("selected-asset-id", -1);

            packageOrder = savedInstanceState.getIntegerArrayList("packages-order");
        } else {
            packageOrder = null;
            ready = false;
        }

        // Arguments are read on every create, including after a restore. With no arguments, the id
        // lists stay null and the flags stay false.
        Bundle args = getArguments();
        if (args != null) {
            initialAssetId = args.getInt("selected-asset", -2147483646);

            signOutDisabled = args.getBoolean("sign-out-disabled", false);
            signOutReason = args.getString("sign-out-reason");
            usingPackageIds = args.getIntegerArrayList("using-package-ids");

            displayPackageIds = args.getIntegerArrayList("display-package-list");
            trialMode = args.getBoolean("trial-mode-enabled", false);
            trialPackageIds = args.getIntegerArrayList("trial-package-list");

            bannerOnly = args.getBoolean("show-banner-only", false);
            showManagePacks = args.getBoolean("show-manage-packs", false);

        } else
            initialAssetId = -2147483646;

        // Only an unset id asks the subclass, which may receive null args; a restored real id is
        // kept. An id saved as -2147483646 by onSaveInstanceState, when no package page was
        // current, also triggers the subclass lookup.
        selectedPackageId = selectedPackageId == -2147483646 ? resolveSelectedPackage(args) : selectedPackageId;
        selectedAssetId = selectedAssetId == Integer.MIN_VALUE ? initialAssetId : selectedAssetId;

        // Paired with the release in onDestroy.
        SharedBitmapLoader.getFilter().prepare();

        previewCaches = new RecyclerPools();
        selectionState = new AssetViewHolder();
    }

    protected abstract int resolveSelectedPackage(Bundle args);

    /**
     * Derives page and item widths and the preload count from screen width and view height.
     * Example: widthPixels 1080 and getPageIndex() 3 give pageWidth 360. With a view height of
     * 1500, ceil(1500/360) is 5, plus 2 is 7, times getPageIndex() 3 and getPageRange() 3 gives
     * preloadCount 63. getPageIndex() must not be zero.
     */
    public void calculateGridMetrics() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final Resources res = getResources();
        final int w = getViewHeight();

        padding = (int) res.getDimension(R.dimen.preview_grid_item_padding);
        // Spacing equals padding; getPageContentWidth subtracts it from both sides of a page.
        spacing = padding;

        pageWidth = metrics.widthPixels / getPageIndex();
        itemWidth = pageWidth;

        // Number of items to preload
        preloadCount = ((int) Math.ceil((float) w / pageWidth) + 2) * getPageIndex() * getPageRange();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before setupActionBar and every step below, since those steps use
        // the bound fields.
        rootView = inflater.inflate(layoutRes, container, false);
        ButterKnife.bind(this, rootView);

        setupActionBar();

        String assetType = getAssetType();

        setToolbarTitle(AssetTitles.getTitle(assetType));

        mPlaceholderView.setText(R.string.no_pack_found);

        int orientation = BaseNABApp.getInstance().getResources().getConfiguration().orientation;

        ViewCompat.setElevation(mAssetTopBar, getResources().getDimension(R.dimen.asset_top_bar_elevation));
        mAssetTopBar.setTrialMode(trialMode);
        mAssetTopBar.setTrialPackageList(trialPackageIds);

        int topSize = (int) getActivity().getResources().getDimension(R.dimen.pack_banner_height);
        mAssetTopBar.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, topSize));

        // Indicator is pink in portrait, white otherwise
        if (mAssetTopBar.indicator != null)
            mAssetTopBar.removeItemDecoration(mAssetTopBar.indicator);
        // Any previous indicator is removed just above before this one is created, so repeated
        // content creation does not stack decorations on the top bar.
        mAssetTopBar.indicator = new IndicatorDecoration(mAssetTopBar.indicatorProvider,
                mAssetTopBar.getResources().getColor(
                        orientation == Configuration.ORIENTATION_PORTRAIT ? R.color.pink : R.color.white),
                (int) mAssetTopBar.getResources().getDimension(R.dimen.asset_top_bar_indicator_height));
        mAssetTopBar.addItemDecoration(mAssetTopBar.indicator);

        // With ads off, the view is removed from layout; hideBannerAd later finds it not visible
        // and leaves it alone.
        if (isBannerAdEnabled())
            mCustomBannerAd.adView.loadAd();
        else
            mCustomBannerAd.setVisibility(View.GONE);

        // Shows whatever the store already holds without starting a load; an empty store shows the
        // retry view instead.
        reloadPackages();

        return rootView;
    }

    /**
     * Whether the banner ad is enabled.
     */
    protected boolean isBannerAdEnabled() {
        return AdConfig.getInstance().isAssetBrowserBannerAdsEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputes the free-pack badge each time the fragment returns to the foreground.
        refreshFreeMenuBadge();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the account (1001) and manage-packs (1002) screens started below report back here.
        // Result 99 reloads the store, 100 reapplies the filters to the current store data, and
        // other codes are ignored. Results from the free, promo and new pack screens (1003 to
        // 1005) are not handled.
        if (requestCode == 1001 || requestCode == 1002) {
            switch (resultCode) {
                case 99:
                    reloadStore();
                    break;
                case 100:
                    reloadPackages();
                    break;
            }
        }
    }

    @Override
    public final int getViewHeight() {
        // Height left for pages once the pack banner strip is taken off the base view height;
        // calculateGridMetrics uses it for the preload estimate.
        return super.getViewHeight() - (int) getResources().getDimension(R.dimen.pack_banner_height);
    }

    @Override
    public final int getAppBarHeight() {
        return ((BaseNABActivity) getActivity()).getToolbarHeight();
    }

    @Override
    public final void setupToolbar(Toolbar toolbar) {
        // Counts the visible items; if exactly one is counted, the last found item is promoted to
        // the toolbar. Example: with showManagePacks false and an edit-account item present, items
        // is 1 and lastItem is edit account, so it shows if there is room. With showManagePacks
        // true the count reaches 4 and nothing is promoted.
        int items = 0;
        MenuItem lastItem = null;

        toolbar.inflateMenu(R.menu.asset_browser);

        Menu menu = toolbar.getMenu();
        MenuItem item = menu.findItem(R.id.action_apply);
        if (item != null) {
            item.setVisible(isApplyVisible());
        }

        final MenuItem freeItem = menu.findItem(R.id.action_view_free_packs);
        if (freeItem != null) {
            freeItem.setVisible(showManagePacks);
            MenuItemHelper.setIconResource(freeItem, R.drawable.ic_free_packs);

            // Clicks on the item's action view are routed to the same handler as ordinary menu
            // selection.
            MenuItemHelper.setActionClickListener(freeItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolbarItemSelected(freeItem);
                }
            });

            // Kept so refreshFreeMenuBadge can update the badge later.
            freeMenuItem = freeItem;
        }

        item = menu.findItem(R.id.action_manage_packs);
        if (item != null) {
            item.setVisible(showManagePacks);

            // lastItem follows every item found, even a hidden one; only visible ones add to the
            // count.
            lastItem = item;
            items += showManagePacks ? 1 : 0;
        }

        item = menu.findItem(R.id.action_view_promo_packs);
        if (item != null) {
            item.setVisible(showManagePacks);

            lastItem = item;
            items += showManagePacks ? 1 : 0;
        }

        item = menu.findItem(R.id.action_view_new_packs);
        if (item != null) {
            item.setVisible(showManagePacks);

            lastItem = item;
            items += showManagePacks ? 1 : 0;
        }

        item = menu.findItem(R.id.action_edit_account);
        if (item != null) {
            lastItem = item;
            ++items;
        }

        if (items == 1 && lastItem != null)
            lastItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Override this to show the Apply action
     */
    protected boolean isApplyVisible() {
        return false;
    }

    @Override
    public boolean onToolbarItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_view_free_packs: {
                startActivityForResult(new Intent(getActivity(), ViewFreePacksActivity.class), 1003);
                handled = true;
                break;
            }

            case R.id.action_view_promo_packs: {
                startActivityForResult(new Intent(getActivity(), ViewPromoPacksActivity.class), 1004);
                handled = true;
                break;
            }

            case R.id.action_view_new_packs: {
                startActivityForResult(new Intent(getActivity(), ViewNewPacksActivity.class), 1005);
                handled = true;
                break;
            }

            case R.id.action_manage_packs: {
                Intent intent = new Intent(getActivity(), AssetBrowserManagePackActivity.class);
                // Reads asset-type from the arguments, so this branch needs non-null arguments.
                intent.putExtra("asset-type", getArguments().getString("asset-type"));
                intent.putExtra("using-package-ids", usingPackageIds);

                startActivityForResult(intent, 1002);

                handled = true;
                break;
            }

            case R.id.action_edit_account: {
                Intent intent = new Intent(getActivity(), AccountManagerActivity.class);
                intent.putExtra("sign-out-disabled", signOutDisabled);
                intent.putExtra("sign-out-reason", signOutReason);
                intent.putExtra("using-package-ids", usingPackageIds);

                startActivityForResult(intent, 1001);

                handled = true;
                break;
            }
        }

        // Items not matched above fall through to the base class handler.
        return handled || super.onToolbarItemSelected(item);
    }

    @Override
    public final RecyclerPools getPhotoHelper() {
        return previewCaches;
    }

    @Override
    public final AssetViewHolder getAssetViews() {
        return selectionState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AssetLoaderManager loader = AssetLoaderHolder.getInstance().loader;
        // pageCounter and the shared filter are released unconditionally, matching the prepare in
        // onCreate.
        pageCounter.release();

        SharedBitmapLoader.getFilter().release();

        // Detaching the adapter may throw IllegalStateException once the activity is destroyed
        if (backPressed && mViewPager != null) {
            // Detaching is only attempted while the activity exists and is not finishing;
            // otherwise the adapter stays attached.
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    mViewPager.setAdapter(null);
                } catch (IllegalStateException e) {
                    if (debugEnabled)
                        Logger.logError("AssetBrowser", "AppCompat's bug: Activity has been destroyed");
                }
            }
        }

        // Unregistering before dropping the adapter stops pagerObserver from being called on a
        // destroyed fragment.
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(pagerObserver);
            pagerAdapter = null;
        }

        if (mCustomBannerAd != null)
            mCustomBannerAd.destroyAd();

        packages = null;

        // Release all resources
        if (previewCaches != null) {
            // Each pool is cleared only if present.
            RecyclerPools pools = previewCaches;
            if (pools.photoPool != null)
                pools.photoPool.clear();
            if (pools.presetPool != null)
                pools.presetPool.clear();
            if (pools.layoutPool != null)
                pools.layoutPool.clear();
            if (pools.largePool != null)
                pools.largePool.clear();
        }

        // Header, footer and overlay lists are emptied, so the views held there are released along
        // with the fragment.
        if (selectionState != null) {
            AssetViewHolder holder = selectionState;
            holder.headerViews.clear();
            holder.footerViews.clear();
            holder.overlayViews.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved keys mirror what onCreate reads back; the package id is the one on screen, which
        // is -2147483646 when no package page is current.
        if (outState != null) {
            outState.putBoolean("back-key-allowed", backKeyAllowed);
            outState.putInt("selected-asset-id", selectedAssetId);
            outState.putInt("selected-package", getCurrentPackageId());

            // A null or empty order is not saved, so onCreate reads null. Within this class
            // packageOrder only ever holds an ArrayList or null, so the cast holds.
            if (!ListUtils.isEmpty(packageOrder))
                outState.putIntegerArrayList("packages-order", (ArrayList<Integer>) packageOrder);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (debugEnabled)
            Crashlytics.log(Log.DEBUG, "browser-debug", "onStart()");
        // Subscriptions are live only between onStart and onStop, so events posted while the
        // fragment is stopped are not delivered to it.
        App.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        App.getEventBus().unregister(this);

        // The flag goes into the arguments bundle, which is kept when the fragment is recreated,
        // unlike ordinary fields.
        getArguments().putBoolean("internal-animated-in-done", true);

        super.onStop();
    }

    @Override
    public void finishFragment() {
        super.finishFragment();
    }

    @Override
    public final boolean onBackPressed() {
        // Marks the exit as a back press for onDestroy. All three exit handlers return true, so
        // the event is consumed even when backKeyAllowed blocks the result.
        backPressed = true;
        dispatchCancelResult();
        return true;
    }

    @Override
    public final boolean onUpPressed() {
        dispatchCancelResult();
        return true;
    }

    @Override
    public final boolean onCancel() {
        dispatchCancelResult();
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Other activities leave hostCallbacks null; it is cleared again in onDetach.
        if (activity instanceof EditorHost)
            hostCallbacks = (EditorHost) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        hostCallbacks = null;
    }

    @OnClick(R.id.retry_view)
    protected void onTapToRetryClick() {
        hideRetry();
        showLoading();
        StoreManager.getInstance().loadStoreData(1, true, false);
    }

    @Subscribe
    public void onAccountChanged(PositionHolder holder) {
        if (debugEnabled)
            Crashlytics.log(Log.DEBUG, "accountchanged", holder.position + "");
        // Positions 1 to 3 reload the store; any other value is ignored.
        switch (holder.position) {
            case 1:
            case 2:
            case 3:
                reloadStore();

                break;
        }
    }

    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        // The full sorted list is stored even while inactive, so getPackageAt sees the new data;
        // the pager only changes while isActive().
        packages = StoreManager.sortPackages(StoreManager.getInstance().packages);
        if (isActive()) {
            showPackages(filterPackages(packages));
            hideLoading();
        }
    }

    @Subscribe
    public void onStoreLoadFailed(ErrorEvent event) {
        if (isActive()) {
            // Clearing the adapter removes stale pages before the retry view and error text
            // appear.
            mViewPager.setAdapter(null);
            showRetry();
            hideLoading();
            showErrorText(event.error.getMessage());
        }
    }

    /**
     * Called when a package has been downloaded.
     *
     * @param holder
     */
    @Subscribe
    public void onPackageDownloaded(PackageFragmentHolder holder) {
        // Nothing happens unless a pager exists and the downloading fragment is still referenced.
        // The adapter entry with the same id is replaced in place, first match only.
        // notifyDataSetChanged then refreshes the pages and, through pagerObserver, the banner ad.
        if (pagerAdapter != null) {
            AssetPagerAdapter adapter = pagerAdapter;
            Fragment fragment = holder.fragmentRef != null ? holder.fragmentRef.get() : null;
            PFPackage pfPackage = holder.pfPackage;
            if (fragment != null) {
                adapter.packageToChange = pfPackage.getPackageId();
                for (int i = 0; i < adapter.packages.size(); i++) {
                    if (adapter.packages.get(i).getPackageId() == pfPackage.getPackageId()) {
                        adapter.packages.set(i, pfPackage);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void reloadPackages() {
        // Reads the store's current data without loading; a null or empty list clears the pager
        // and shows retry.
        packages = StoreManager.sortPackages(StoreManager.getInstance().packages);
        if (packages == null || packages.size() == 0) {
            mViewPager.setAdapter(null);
            showRetry();
        } else {
            showPackages(filterPackages(packages));
        }
    }

    /**
     * Filters run in this order: id whitelist, asset type, state under the current cleanup mode,
     * trial reordering, then ordering by packageOrder. The whitelist step builds a new list, so
     * the caller's list is not changed by it.
     */
    private List<PFPackage> filterPackages(List<PFPackage> packages) {
        if (displayPackageIds != null) {
            List<PFPackage> temps = new ArrayList<>();
            for (PFPackage pfPackage : packages) {
                if (displayPackageIds.contains(pfPackage.getPackageId()))
                    temps.add(pfPackage);
            }
            packages = temps;
        }

        return PackageFilter.filterByIds(
                filterTrialPackages(
                        PackageFilter.filterByState(
                                PackageFilter.filterByType(packages, getAssetType()), FileCleanup.getCleanupMode())), packageOrder);
    }

    /**
     * Stable partition: trial ids come first and the rest follow, each group keeping its order.
     * Example: [A, B, C] with trial ids {C} becomes [C, A, B]. With trial mode off or no trial
     * match, the input list itself is returned.
     */
    private List<PFPackage> filterTrialPackages(List<PFPackage> packages) {
        if (trialMode) {
            List<PFPackage> trialSegment = new ArrayList<>();
            List<PFPackage> packageSegment = new ArrayList<>();

            for (PFPackage pfPackage : packages) {
                if (trialPackageIds != null && trialPackageIds.contains(pfPackage.getPackageId()))
                    trialSegment.add(pfPackage);
                else
                    packageSegment.add(pfPackage);
            }

            // Trial packages come first
            if (trialSegment.size() > 0) {
                List<PFPackage> newList = new ArrayList<>(packages.size());
                newList.addAll(trialSegment);
                newList.addAll(packageSegment);

                packages = newList;
            }
        }

        return packages;
    }

    /**
     * Shows a loading message and starts a store load; the result comes back through
     * onStoreLoadSuccessful or onStoreLoadFailed.
     */
    private void reloadStore() {
        showLoadingResource(R.string.loading);
        StoreManager.getInstance().loadStoreData(17, false, true);
    }

    protected void showPackages(List<PFPackage> packages) {
        visiblePackages = packages;

        if (packages != null && packages.size() != 0) {
            // The shown order becomes packageOrder, so it is saved and reapplied by filterByIds
            // after recreation.
            List<Integer> order = new ArrayList<>(packages.size());
            for (PFPackage pfPackage : packages)
                order.add(pfPackage.getPackageId());
            packageOrder = order;

            // Subclass hook that receives the same filtered list before the pager is built.
            applyPackageList(packages);

            // A selected id that is no longer visible falls back to the first package. Example:
            // selectedPackageId 42 is absent from ids [7, 9], so tab becomes 0 and
            // selectedPackageId becomes 7.
            int tab = findPackageIndex(packages, selectedPackageId);
            if (tab == -2147483646) {
                selectedPackageId = packages.get(0).getPackageId();
                tab = 0;
            }

            // Passes the page count to pageCounter before any pages are created.
            pageCounter.expandSlots(packages.size());

            int orientation = BaseNABApp.getInstance().getResources().getConfiguration().orientation;
            if (orientation == 1) {     // Orientation_Portrait
                mAssetTopBar.setPackageList(packages, 0);
            } else {
                mAssetTopBar.setPackageList(packages, 1);
            }

            mAssetTopBar.setViewPager(mViewPager);

            // Cloned so the selected-package entry reaches only the adapter's pages and the
            // fragment's own arguments stay unchanged.
            Bundle args = getArguments() == null ? new Bundle() : (Bundle) getArguments().clone();
            args.putInt("selected-package", selectedPackageId);
            pagerAdapter = new AssetPagerAdapter(getChildFragmentManager(), packages, args,
                    BaseAssetBrowserDataFragment.this, BaseAssetBrowserDataFragment.this);
            // Registered on each new adapter; onDestroy unregisters it from the last one.
            pagerAdapter.registerDataSetObserver(pagerObserver);

            mViewPager.setAdapter(pagerAdapter);

            mViewPager.addOnPageChangeListener(createPageChangeListener());
            // The same offscreen limit drives getPageRange, so the preload count and the pages the
            // pager keeps agree.
            mViewPager.setOffscreenPageLimit(getOffscreenPageLimit());

            // Restore
            if (selectedPackageId != -2147483646 && tab != -2147483646) {
                mViewPager.pendingRestore = true;
                mViewPager.pendingItem = tab;
                mViewPager.setCurrentItem(tab);

                final int pos = tab;
                // Posted so the top bar scrolls once the current work on the UI thread finishes;
                // the null check covers the field having been cleared before the runnable runs.
                mAssetTopBar.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAssetTopBar != null) {
                            mAssetTopBar.scrollToPageOffset(pos, 0F);
                            AssetTopBar topBar = mAssetTopBar;
                            if (topBar.adapter != null)
                                topBar.adapter.notifyDataSetChanged();
                        }
                    }
                });

                getPageDecorator().trimTo(tab);
            }

            mPlaceholderView.setVisibility(View.GONE);
            mAssetTopBar.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            hideRetry();
            refreshFreeMenuBadge();
            checkNewFreePacks();
        } else {
            // Empty filtered list: the no-pack placeholder replaces the tabs and pager, and any
            // loading indicator is stopped.
            hideRetry();
            hideLoading();
            mPlaceholderView.setVisibility(View.VISIBLE);
            mAssetTopBar.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
        }
    }

    /**
     * The badge shows how many free packages are not downloaded yet. Example: 3 free packages with
     * 1 downloaded give 2, and a null list gives 0. Does nothing until setupToolbar has found the
     * item.
     */
    private void refreshFreeMenuBadge() {
        if (freeMenuItem != null) {
            StoreManager.getInstance();
            final List<PFPackage> packages = StoreManager.getFreePackages();
            int count = 0;
            if (packages != null) {
                for (PFPackage pfPackage : packages)
                    count += pfPackage.isDownloaded() ? 0 : 1;
            }
            MenuItemHelper.setBadgeCount(freeMenuItem, count);
        }
    }

    /**
     * Skipped in trial mode. Free packages of this asset type created after the stored timestamp
     * count as new. The newest of their times is stored back under a per-type key, so each package
     * is announced once.
     */
    private void checkNewFreePacks() {
        if (!trialMode) {
            StoreManager.getInstance();
            final List<PFPackage> packages = StoreManager.getFreePackages();
            if (packages != null) {
                final List<PFPackage> newPackages = new ArrayList<>();
                final String key = "latest-free-packs-created-" + getAssetType();
                long lastTimestamp = KeyValueStore.getLong(key);
                long newLastTimestamp = lastTimestamp;
                for (PFPackage pfPackage : packages) {
                    if (pfPackage.getCreatedAt().getTime() > lastTimestamp && pfPackage.getType().equals(getAssetType())) {
                        newPackages.add(pfPackage);
                        newLastTimestamp = Math.max(newLastTimestamp, pfPackage.getCreatedAt().getTime());
                    }
                }

                if (newPackages.size() > 0) {
                    // The dialog needs a positive stored timestamp, loaded store data and the
                    // reminder preference on; otherwise the new packs are only recorded. So the
                    // first check for an asset type never prompts, it only sets the baseline.
                    if (lastTimestamp > 0 && this.packages != null && AppPrefs.isRemindNewFreePacks()) {
                        final View dialogView = View.inflate(getActivity(), R.layout.dialog_new_free_packs, null);
                        ((CheckBox) dialogView.findViewById(R.id.chk_remind)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Writes the tick state straight to the reminder preference, which
                                // decides whether later checks may show this dialog.
                                AppPrefs.setRemindNewFreePacks(isChecked);
                            }
                        });

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.dialog_new_free_packs_title)
                                .setMessage(R.string.dialog_new_free_packs_message)
                                .setView(dialogView)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.show_me, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        boolean found = false;
                                        // Jumps to the first new package that is visible in the
                                        // pager, matched by id against visiblePackages.
                                        for (PFPackage pfPackage : newPackages) {
                                            int i = findPackageIndex(visiblePackages, pfPackage.getPackageId());
                                            if (i != -2147483646) {
                                                mViewPager.setCurrentItem(i, true);
                                                found = true;
                                                break;
                                            }
                                        }

                                        // Otherwise jump to the first visible free package
                                        if (!found) {
                                            for (PFPackage pfPackage : BaseAssetBrowserDataFragment.this.packages)
                                                if (pfPackage.isFree()) {
                                                    int i = findPackageIndex(visiblePackages, pfPackage.getPackageId());
                                                    if (i != -2147483646) {
                                                        mViewPager.setCurrentItem(i, true);
                                                        break;
                                                    }
                                                }
                                        }

                                    }
                                });
                        builder.create().show();
                    }

                    // Stored whether or not the dialog was shown.
                    KeyValueStore.setLong(key, newLastTimestamp);
                }
            }
        }
    }

    protected int getOffscreenPageLimit() {
        return 1;
    }

    /**
     * Pages the pager keeps: the current one plus the offscreen limit on each side; a limit of 1
     * gives 3.
     */
    public final int getPageRange() {
        return 1 + getOffscreenPageLimit() * 2;
    }

    /**
     * Linear search for the first package with the id; returns -2147483646 when the id is absent.
     * packages must not be null.
     */
    private static int findPackageIndex(List<PFPackage> packages, int id) {
        for (int i = 0; i < packages.size(); ++i) {
            if (packages.get(i).getPackageId() == id)
                return i;
        }

        return -2147483646;
    }

    protected abstract void onStoreLoaded();

    protected abstract void applyPackageList(List<PFPackage> packages);

    protected ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On each page change, the loader preloads around the new position, the page
                // decorator is trimmed to it, and the backdrop and banner are refreshed for that
                // package.
                AssetLoaderHolder.getInstance().loader.preload(position);
                // Invalidate PageCounter
                getPageDecorator().trimTo(position);

                updateBlurBackground(position);
                updateBannerAd(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    /**
     * Updates the blurred background from the package at the given page.
     *
     * @param position
     */
    public final void updateBlurBackground(int position) {
        // Does nothing until ready, so page events before the enter transition do not load the
        // backdrop. The detail image is used unless memory is low or its URL is empty, in which
        // case the mini banner is used.
        if (ready && pagerAdapter != null) {
            PFPackage pfPackage = pagerAdapter.getPackageAt(position);
            if (pfPackage != null) {
                if (!FileUtils.isLowMemory(App.getInstance()) && !TextUtils.isEmpty(pfPackage.getDetailUrl()))
                    mBlurBackgroundView.setPhotoItem(new BannerImage(pfPackage.getDetailUrl()));
                else
                    mBlurBackgroundView.setPhotoItem(new BannerImage(pfPackage.getMiniBanner()));
            }
        }
    }

    /**
     * The banner shows only over pages whose fragment is a BaseBoughtPackageFragment, and other
     * pages hide it. A page whose fragment does not exist yet leaves the banner as it is.
     * Visibility is checked first, so a banner already shown or hidden is not animated again.
     */
    public final void updateBannerAd(int position) {
        if (!isBannerAdEnabled())
            hideBannerAd();
        else if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getFragmentAt(position);
            if (fragment != null) {
                if (fragment instanceof BaseBoughtPackageFragment) {
                    if (debugEnabled)
                        Crashlytics.log(Log.DEBUG, "Mopub", "show banner ad");
                    if (mCustomBannerAd.getVisibility() != View.VISIBLE)
                        ViewAnimations.slideIn(mCustomBannerAd, null).start();
                } else
                    hideBannerAd();
            }
        }
    }

    private void hideBannerAd() {
        if (debugEnabled)
            Crashlytics.log(Log.DEBUG, "Mopub", "hide banner ad");

        if (mCustomBannerAd.getVisibility() == View.VISIBLE)
            ViewAnimations.slideOut(mCustomBannerAd, null).start();
    }

    /**
     * Maps the current pager position to a package id through its page fragment; returns
     * -2147483646 when there is no pager or fragment, or the page is not a package page.
     */
    public final int getCurrentPackageId() {
        int packageId = -2147483646;

        if (mViewPager != null && pagerAdapter != null) {
            int index = mViewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.getFragmentAt(index);
            if (fragment != null && fragment instanceof BasePackageFragment) {
                packageId = getFragmentPackageId((BasePackageFragment) fragment);
            }
        }

        return packageId;
    }

    /**
     * Finds the fragment's position among the live pages, skipping missing, removing or detached
     * ones, then maps that index to the adapter's package. Returns -2147483646 when the fragment
     * is not a live page.
     */
    public final int getFragmentPackageId(BasePackageFragment fragment) {
        int id = -2147483646;

        if (pagerAdapter != null) {
            int index = -2147483646;
            int itemCount = pagerAdapter.getCount();
            for (int i = 0; i < itemCount; ++i) {
                Fragment subFragment = pagerAdapter.getFragmentAt(i);

                if (subFragment == null || subFragment.isRemoving() || subFragment.isDetached())
                    continue;

                if (fragment.equals(subFragment)) {
                    index = i;
                    break;
                }
            }

            if (index != -2147483646)
                id = pagerAdapter.getPackageAt(index).getPackageId();
        }

        return id;
    }

    /**
     * Skipped while backKeyAllowed is false, which bindView sets when a result is being delivered,
     * so a cancel cannot follow an apply.
     */
    private void dispatchCancelResult() {
        if (backKeyAllowed) {
            Bundle result = new Bundle();
            result.putString("asset-type", getAssetType());
            result.putInt("package-id", getCurrentPackageId());
            result.putBoolean("asset-applied-or-not", false);
            navigateWithBundle(result, false);
        }
    }

    /**
     * Clones the meta so the caller's bundle is not changed, then marks the result as applied with
     * the current package; a null meta is passed on as null.
     */
    public void dispatchResult(Bundle savedMeta) {
        Bundle result = savedMeta == null ? null : (Bundle) savedMeta.clone();

        if (result != null) {
            result.putInt("package-id", getCurrentPackageId());
            result.putBoolean("asset-applied-or-not", true);
        }

        navigateWithBundle(result, false);
    }

    /**
     * Maps the subclass to a type key, first match wins. Any other subclass gets null, which then
     * flows into the title, the type filter and the free-pack preference key.
     */
    public final String getAssetType() {
        if (this instanceof FrameAssetBrowserDataFragment) {
            return "frame";
        }

        if (this instanceof StickerAssetBrowserDataFragment) {
            return "sticker";
        }

        if (this instanceof LabelAssetBrowserDataFragment) {
            return "label";
        }

        if (this instanceof FillAssetBrowserDataFragment) {
            return "pattern";
        }

        if (this instanceof CollectionAssetBrowserDataFragment) {
            return "collection";
        }

        return null;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onTransitionEnd(Transition transition, Animator.AnimatorListener listener, Object... args) {
        if (debugEnabled)
            Crashlytics.log(Log.DEBUG, "BaseAssetBrowserFragment", "AssetBrowser doAnimation In");

        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(AssetTitles.getTitle(getAssetType()));
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pink)));
        }

        // Enable blur background
        showBlurBackground();

        // Unlocks input and back, and sets ready before the backdrop update, since
        // updateBlurBackground does nothing while ready is false.
        setInteractive(true);
        backKeyAllowed = true;
        ready = true;

        // Set a custom background
        updateBlurBackground(mViewPager.getCurrentItem());

        updateBannerAd(mViewPager.getCurrentItem());

        // The caller's listener is told the animation ended, with a null animator.
        if (listener != null)
            listener.onAnimationEnd(null);
    }

    /**
     * Show the blurred background layer
     */
    protected void showBlurBackground() {
        mBlurBackgroundView.setVisibility(View.VISIBLE);
        mBlurBackgroundView.setTint(0.6F, false);
    }

    private void hideRetry() {
        mRetryView.setVisibility(View.GONE);
    }

    private void showRetry() {
        mRetryView.setVisibility(View.VISIBLE);
    }

    public final void hideBlurBackground() {
        mBlurBackgroundView.setVisibility(View.INVISIBLE);
    }

    /**
     * With animateOut, a pending transition for this fragment gets the meta and loses its
     * listener; with none pending, onTransitionFinish runs at once. Without it, the view
     * transition is reversed with the meta. Both callers in this class pass false.
     */
    protected void navigateWithBundle(Bundle meta, boolean animateOut) {
        if (animateOut) {
            ViewTransitionManager viewTransitionManager = ViewTransitionManager.getInstance();
            Object[] arguments = new Object[]{meta};
            TransitionPair pair = viewTransitionManager.pendingTransitions.get(this);
            if (pair != null) {
                pair.listener = null;
                pair.args = arguments;
                pair.getFrom().setTransitionPair(pair);
            } else {
                onTransitionFinish(null, null, arguments);
            }
        } else {
            ViewTransitionManager.getInstance().reverseTransition(this, meta);
        }
    }

    /**
     * Disables tab taps and pager swipes together.
     */
    public final void setInteractive(boolean enabled) {
        interactive = enabled;
        mAssetTopBar.setEnabled(enabled);
        mViewPager.setSwipeEnabled(enabled);
    }

    /**
     * Returns the package fragment at the given page, or null.
     */
    public final BasePackageFragment getPackageFragment(int index) {
        // Returns null when there is no pager, no fragment at that position yet, or a page that is
        // not a package page.
        BasePackageFragment fragment = null;

        if (pagerAdapter != null) {
            Fragment subFragment = pagerAdapter.getFragmentAt(index);
            if (subFragment != null && subFragment instanceof BasePackageFragment) {
                fragment = (BasePackageFragment) subFragment;
            }
        }

        return fragment;
    }

    protected abstract LoaderController getPageDecorator();

    @Override
    public final int getSelectedPage() {
        return selectedAssetId;
    }

    @Override
    public final int getPageCount() {
        return initialAssetId;
    }

    /**
     * Looks up by package id, not by position, in the full sorted store list rather than the
     * visible one; returns null when the id is absent or no list is loaded.
     */
    @Override
    public final PFPackage getPackageAt(int id) {
        if (packages != null) {
            for (PFPackage pfPackage : packages) {
                if (pfPackage.getPackageId() == id) {
                    return pfPackage;
                }
            }
        }

        return null;
    }

    /**
     * Example: pageWidth 360 and spacing 10 give 340.
     */
    public final int getPageContentWidth() {
        return pageWidth - spacing * 2;
    }

    @Override
    public final boolean isExpanded() {
        // Reports readiness, which is set after the enter transition or on restore; setExpanded
        // does not change it.
        return ready;
    }

    @Override
    public final boolean isTrialMode() {
        return trialMode;
    }

    @Override
    public void setExpanded(boolean expanded) {

    }

    @Override
    public void bindView(View view, Bundle noTransition) {
        // Locks input and back before dispatching, so no second result or cancel can follow this
        // one.
        setInteractive(false);
        backKeyAllowed = false;

        dispatchResult(noTransition);
    }

    @Override
    public final ImageCacheManager getDatabase() {
        return pageCounter;
    }

    @Override
    public final ImageCacheManager findFuzel(String id) {
        return null;
    }

    @Override
    public final void removeFuzel(String id) {
    }
}
