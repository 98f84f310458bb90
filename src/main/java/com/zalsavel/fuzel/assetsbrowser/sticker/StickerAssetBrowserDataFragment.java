/*
 * Supplies the data side of the sticker asset browser. It builds a preview pager with square pages
 * sized to the page content width and starts the shared loader on the package list. It picks which
 * package to open, first from saved state, then from the last visited package. On finish it stores
 * the current page's package id for the next launch. The @Subscribe overrides re-declare the base
 * handlers so the Otto bus finds them on this class, since Otto does not read annotations from
 * superclasses.
 */
package com.zalsavel.fuzel.assetsbrowser.sticker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BasePackageFragment;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

import unnamed.AssetLoaderHolder;
import unnamed.StickerPreviewPager;
import unnamed.SizeF;
import unnamed.LoaderController;
import unnamed.PositionHolder;
import unnamed.PackageFragmentHolder;
import unnamed.ErrorEvent;
import unnamed.LoadSuccessEvent;
import com.squareup.otto.Subscribe;
import unnamed.KeyValueStore;

public class StickerAssetBrowserDataFragment extends BaseAssetBrowserDataFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStoreLoaded is called directly here, so the pager exists as soon as the fragment is
        // created.
        onStoreLoaded();
    }

    @Override
    protected final void onStoreLoaded() {
        calculateGridMetrics();
        // The content width is passed for both dimensions, so each preview page is square;
        // preloadCount comes from the base class.
        pageCounter = new StickerPreviewPager(new SizeF(getPageContentWidth(), getPageContentWidth()), preloadCount);
    }

    @Override
    protected final LoaderController getPageDecorator() {
        return pageCounter.renderer;
    }

    @Override
    public final int getPageIndex() {
        int orientation = BaseNABApp.getInstance().getResources().getConfiguration().orientation;
        // Returns 3 in every case, and StickerBoughtPackageFragment uses this value as its span
        // count once ready.
        return 3;
    }

    @Override
    protected final void applyPackageList(List<PFPackage> packages) {
        AssetLoaderHolder.getInstance().loader.startLoading(getAssetType(), packages);
    }

    @Override
    protected final int resolveSelectedPackage(Bundle savedData) {
        // -2147483646 marks "no package"
        int selectedPackage = -2147483646;

        if (savedData != null) {
            selectedPackage = savedData.getInt("selected-package", -2147483646);
        }

        // A saved package wins. Only when none was saved and trial mode is off is the stored
        // last-visited id read, which falls back to the same sentinel.
        if (selectedPackage == -2147483646 && !trialMode)
            selectedPackage = KeyValueStore.getInt("sticker-last-visited-pkg-id", -2147483646);
        return selectedPackage;
    }

    @Override
    public void finishFragment() {
        if (mViewPager != null && pagerAdapter != null) {
            int pageIndex = mViewPager.getCurrentItem();
            Fragment fragment = pagerAdapter.getFragmentAt(pageIndex);
            // The sentinel remains when the current page is not a BasePackageFragment, and then
            // nothing is stored.
            int pkgId = -2147483646;
            if (fragment != null && fragment instanceof BasePackageFragment) {
                pkgId = getFragmentPackageId((BasePackageFragment) fragment);
            }
            if (pkgId != -2147483646) {
                if (debugEnabled)
                    Crashlytics.log(Log.DEBUG, "StickerAssetBrowserFragment", String.format("onFinish: position=%d, pkgId=%d", pageIndex, pkgId));
                // Same key that resolveSelectedPackage reads, so the next launch reopens this
                // package.
                KeyValueStore.setInt("sticker-last-visited-pkg-id", pkgId);
            }
        }

        super.finishFragment();
    }

    @Override
    @Subscribe
    public void onAccountChanged(PositionHolder event) {
        super.onAccountChanged(event);
    }

    @Override
    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        super.onStoreLoadSuccessful(event);
    }

    @Override
    @Subscribe
    public void onStoreLoadFailed(ErrorEvent event) {
        super.onStoreLoadFailed(event);
    }

    @Override
    @Subscribe
    public void onPackageDownloaded(PackageFragmentHolder event) {
        super.onPackageDownloaded(event);
    }
}
