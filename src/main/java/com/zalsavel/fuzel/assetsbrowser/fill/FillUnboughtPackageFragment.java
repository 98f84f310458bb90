package com.zalsavel.fuzel.assetsbrowser.fill;

import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;

import unnamed.PackageError;
import unnamed.PackageEvent;
import com.squareup.otto.Subscribe;

/**
 * Pattern pack page for packages not bought or not downloaded yet: banner, price and download.
 */
public class FillUnboughtPackageFragment extends BaseUnboughtPackageFragment {

    @Override
    @Subscribe
    public void onQueueDownloadPackageSuccessful(PackageEvent event) {
        super.onQueueDownloadPackageSuccessful(event);
    }

    @Override
    @Subscribe
    public void onQueueDownloadPackageFailed(PackageError event) {
        super.onQueueDownloadPackageFailed(event);
    }
}
