package com.zalsavel.fuzel.assetsbrowser.fill;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BaseBoughtPackageFragment;

import java.util.List;

import unnamed.AssetListAdapter;
import unnamed.FillAssetListAdapter;
import unnamed.ImageCacheManager;
import unnamed.LoaderController;
import unnamed.PhotoSelection;

/**
 * Fill page for a pattern package or the built-in "Color" package (id -1): a grid of colours or
 * pattern tiles. A tap applies the fill on the canvas at once and the browser stays open.
 * pickerOverlay and fakePickerBitmap carry the snapshots FillAssetBrowserDataFragment shows while
 * paging.
 */
public class FillBoughtPackageFragment extends BaseBoughtPackageFragment {

    public ImageView pickerOverlay;
    public Bitmap fakePickerBitmap;

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    @Override
    public void setLayoutResource() {
        layoutRes = R.layout.frag_fill_bought_pkg;
    }

    @Override
    public void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        super.inflateLayout(inflater, container);
        pickerOverlay = (ImageView) rootView.findViewById(R.id.picker_overlay);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recycleBitmap(fakePickerBitmap);
        fakePickerBitmap = null;
    }

    @Override
    protected Bundle buildItemArgs(int position) {
        Bundle b = new Bundle();
        // A colour cell's index is the colour itself, a pattern cell's the pattern asset id.
        b.putInt("asset-id", adapter.getAssetEntry(position).index);
        b.putBoolean("apply-fill-type", packageId == -1);
        return b;
    }

    @Override
    protected LoaderController getItemSource() {
        return getNavigator().getDatabase().renderer;
    }

    @Override
    protected int getPackageType() {
        return R.layout.fill_asset_item;
    }

    @Override
    protected boolean isTrialOnly() {
        return true;
    }

    @Override
    protected int getSpanCount() {
        return isReady() ? getPurchaseHost().getPageIndex() : 5;
    }

    @Override
    protected final RecyclerView.RecycledViewPool getViewPool() {
        return getPoolOwner() != null && getPoolOwner().getPhotoHelper() != null ? getPoolOwner().getPhotoHelper().getPresetPool() : null;
    }

    @Override
    protected final AssetListAdapter createAdapter(ImageCacheManager imageCacheManager, List<PhotoSelection> assets, int selected) {
        return new FillAssetListAdapter(imageCacheManager, App.getInstance(), getItemSource(), assets,
                getPackageType(), isTrialOnly(), selected, pageIndex, itemWidth, itemHeight, itemPadding,
                itemSpacing, getAssetType(), getPoolOwner(), getDataSource());
    }

    @Override
    public final void onPositionChanged(int position) {
        // The fill is applied live (FillAssetBrowserDataFragment.dispatchResult posts it), so
        // the pager and the grid stay usable for the next choice.
        if (getPoolOwner() instanceof BaseAssetBrowserDataFragment) {
            Bundle args = buildItemArgs(position);
            args.putString("asset-type", getAssetType());
            selectedPosition = position;
            ((BaseAssetBrowserDataFragment) getPoolOwner()).dispatchResult(args);
            deliverPendingResults();
        }
    }
}
