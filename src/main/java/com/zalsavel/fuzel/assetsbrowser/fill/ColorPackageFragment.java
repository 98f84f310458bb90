/*
 * A FillBoughtPackageFragment for the color page that answers each configuration hook with a fixed
 * value: package type 0, not trial-only, span count 0 and no item source. Its loadAssets does
 * nothing.
 */
package com.zalsavel.fuzel.assetsbrowser.fill;

import unnamed.LoaderController;

public class ColorPackageFragment extends FillBoughtPackageFragment {

    @Override
    public final void loadAssets() {
    }

    @Override
    protected final int getPackageType() {
        return 0;
    }

    @Override
    protected final boolean isTrialOnly() {
        return false;
    }

    @Override
    protected final int getSpanCount() {
        return 0;
    }

    @Override
    protected final LoaderController getItemSource() {
        return null;
    }

}
