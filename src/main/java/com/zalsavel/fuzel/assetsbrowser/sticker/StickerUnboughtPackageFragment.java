/*
 * Unbought sticker package page that re-declares the two download-queue handlers with @Subscribe
 * so the Otto bus delivers those events here. Both handlers defer entirely to the base class.
 */
package com.zalsavel.fuzel.assetsbrowser.sticker;

import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;

import unnamed.PackageError;
import unnamed.PackageEvent;
import com.squareup.otto.Subscribe;

public class StickerUnboughtPackageFragment extends BaseUnboughtPackageFragment {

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
