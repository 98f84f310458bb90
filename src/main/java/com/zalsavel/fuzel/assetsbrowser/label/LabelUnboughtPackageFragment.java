package com.zalsavel.fuzel.assetsbrowser.label;

import com.zalsavel.fuzel.assetsbrowser.base.BaseUnboughtPackageFragment;

import unnamed.PackageError;
import unnamed.PackageEvent;
import unnamed.aqp;

public class LabelUnboughtPackageFragment extends BaseUnboughtPackageFragment {
    @Override
    @aqp
    public void onQueueDownloadPackageSuccessful(PackageEvent e) {
        super.onQueueDownloadPackageSuccessful(e);
    }

    @Override
    @aqp
    public void onQueueDownloadPackageFailed(PackageError e) {
        super.onQueueDownloadPackageFailed(e);
    }
}
