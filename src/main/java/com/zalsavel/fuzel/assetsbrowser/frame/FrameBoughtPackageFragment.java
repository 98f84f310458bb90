package com.zalsavel.fuzel.assetsbrowser.frame;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseBoughtPackageFragment;

import java.util.List;

import unnamed.AssetListAdapter;
import unnamed.FrameAssetListAdapter;
import unnamed.ImageCacheManager;
import unnamed.LoaderController;
import unnamed.PhotoSelection;

/**
 * Frame pack page for bought packages: a grid of the collage previewed in each frame, the
 * selected frame checked.
 */
public class FrameBoughtPackageFragment extends BaseBoughtPackageFragment {

    @Override
    protected final Bundle buildItemArgs(int position) {
        Bundle b = new Bundle();
        // FrameItemProvider keys each selection by the frame asset's nid.
        b.putInt("asset-id", adapter.getAssetEntry(position).index);
        return b;
    }

    @Override
    protected final LoaderController getItemSource() {
        return getNavigator().getDatabase().renderer;
    }

    @Override
    protected final int getPackageType() {
        return R.layout.frame_asset_item;
    }

    @Override
    protected final boolean isTrialOnly() {
        return true;
    }

    @Override
    protected final int getSpanCount() {
        return isReady() ? getPurchaseHost().getPageIndex() : 3;
    }

    @Override
    protected final RecyclerView.RecycledViewPool getViewPool() {
        return getPoolOwner() != null && getPoolOwner().getPhotoHelper() != null ? getPoolOwner().getPhotoHelper().getLargePool() : null;
    }

    @Override
    protected final AssetListAdapter createAdapter(ImageCacheManager imageCacheManager, List<PhotoSelection> assets, int selected) {
        return new FrameAssetListAdapter(imageCacheManager, App.getInstance(), getItemSource(), assets,
                selected, pageIndex, itemWidth, itemHeight, itemPadding, itemSpacing, getAssetType(),
                getPoolOwner(), getDataSource());
    }

    @Override
    public final void onPositionChanged(int position) {
        super.onPositionChanged(position);
        // The browser stays open after a frame is tried, so the grid takes taps again.
        setGridEnabled(true);
    }
}
