/*
 * Re-declares the package download success and failure handlers with @Subscribe, so that the Otto
 * bus delivers these events to this subclass; each handler only passes the event to the base
 * class.
 */
package com.zalsavel.fuzel.assetsbrowser.label;

import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;

import unnamed.PackageError;
import unnamed.PackageEvent;
import com.squareup.otto.Subscribe;

public class LabelUnboughtPackageFragment extends BaseUnboughtPackageFragment {
    @Override
    @Subscribe
    public void onQueueDownloadPackageSuccessful(PackageEvent e) {
        super.onQueueDownloadPackageSuccessful(e);
    }

    @Override
    @Subscribe
    public void onQueueDownloadPackageFailed(PackageError e) {
        super.onQueueDownloadPackageFailed(e);
    }
}
