/*
 * Implements the base asset browser's hooks for the collection page. The package-list and
 * store-loaded hooks have empty bodies, the selected-package hook returns a fixed value, and the
 * page index is fixed at 0. The three store and account bus handlers go straight to the base
 * class.
 */
package com.zalsavel.fuzel.assetsbrowser.collection;

import android.os.Bundle;

import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

import unnamed.ErrorEvent;
import unnamed.LoadSuccessEvent;
import unnamed.LoaderController;
import unnamed.PositionHolder;
import com.squareup.otto.Subscribe;

public class CollectionAssetBrowserDataFragment extends BaseAssetBrowserDataFragment {

    @Override
    protected final void applyPackageList(List<PFPackage> packageList) {

    }

    @Override
    protected final void onStoreLoaded() {

    }

    @Override
    protected final int resolveSelectedPackage(Bundle savedInstanceState) {
        // Returns the same value that FillAssetBrowserDataFragment.resolveSelectedPackage falls
        // back to when no selected package is given.
        return -2147483646;
    }

    @Override
    public final int getPageIndex() {
        return 0;
    }

    @Subscribe
    @Override
    public void onAccountChanged(PositionHolder event) {
        super.onAccountChanged(event);
    }

    @Subscribe
    @Override
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        super.onStoreLoadSuccessful(event);
    }

    @Subscribe
    @Override
    public void onStoreLoadFailed(ErrorEvent error) {
        super.onStoreLoadFailed(error);
    }

    @Override
    protected final LoaderController getPageDecorator() {
        return null;
    }
}
