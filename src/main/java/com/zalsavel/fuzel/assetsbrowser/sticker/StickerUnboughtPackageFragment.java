package com.zalsavel.fuzel.assetsbrowser.sticker;

import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;

import unnamed.PackageError;
import unnamed.PackageEvent;
import unnamed.aqp;

public class StickerUnboughtPackageFragment extends BaseUnboughtPackageFragment {

    @Override
    @aqp
    public void onQueueDownloadPackageSuccessful(PackageEvent event) {
        super.onQueueDownloadPackageSuccessful(event);
    }

    @Override
    @aqp
    public void onQueueDownloadPackageFailed(PackageError event) {
        super.onQueueDownloadPackageFailed(event);
    }
}
