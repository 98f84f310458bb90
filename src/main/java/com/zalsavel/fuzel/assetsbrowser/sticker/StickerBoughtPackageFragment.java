/*
 * Sets up the base bought-package list for stickers. It supplies the asset_item layout, item
 * arguments carrying each entry's index, the renderer from the navigator's database, the span
 * count and a shared recycled view pool.
 */
package com.zalsavel.fuzel.assetsbrowser.sticker;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseBoughtPackageFragment;

import unnamed.LoaderController;

public class StickerBoughtPackageFragment extends BaseBoughtPackageFragment {

    /**
     * Shared by all instances: each constructor takes the next value, so index records creation
     * order 0, 1, 2 and so on within the process.
     */
    static int instanceCount = 0;
    int index = 0;

    public StickerBoughtPackageFragment() {
        super();
        index = instanceCount++;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final int getPackageType() {
        return R.layout.asset_item;
    }

    @Override
    protected final Bundle buildItemArgs(int position) {
        Bundle b = new Bundle();
        // The asset-id argument is the entry's index field at that adapter position.
        b.putInt("asset-id", adapter.getAssetEntry(position).index);
        return b;
    }

    @Override
    protected final LoaderController getItemSource() {
        return getNavigator().getDatabase().renderer;
    }

    @Override
    protected final boolean isTrialOnly() {
        return false;
    }

    @Override
    protected final int getSpanCount() {
        // Before isReady the span count is fixed at 3; afterwards it comes from the purchase
        // host's getPageIndex.
        if (!isReady()) {
            int orientation = BaseNABApp.getInstance().getResources().getConfiguration().orientation;
            return 3;
        } else {
            return getPurchaseHost().getPageIndex();
        }
    }

    @Override
    protected final RecyclerView.RecycledViewPool getViewPool() {
        // Returns null when there is no pool owner or the owner has no photo helper.
        return getPoolOwner() != null && getPoolOwner().getPhotoHelper() != null ? getPoolOwner().getPhotoHelper().getPhotoPool() : null;
    }
}
