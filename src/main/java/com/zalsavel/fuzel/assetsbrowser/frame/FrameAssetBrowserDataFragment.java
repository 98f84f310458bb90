package com.zalsavel.fuzel.assetsbrowser.frame;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

import unnamed.AssetLoaderHolder;
import unnamed.CollageTemplate;
import unnamed.ErrorEvent;
import unnamed.FramePreviewImageLoader;
import unnamed.LoadSuccessEvent;
import unnamed.LoaderController;
import unnamed.PackageFragmentHolder;
import unnamed.PositionHolder;
import unnamed.SizeF;
import com.squareup.otto.Subscribe;

/**
 * Frame browser: one page of frame previews per package, each preview drawn around the collage
 * being edited ("fuzel" argument). A tapped frame is handed to the canvas at once, which stays
 * behind the browser; Apply closes the browser.
 */
public class FrameAssetBrowserDataFragment extends BaseAssetBrowserDataFragment {

    /**
     * The collage the previews are rendered with, from SelectionBundleFactory.buildEditorArgs.
     */
    private CollageTemplate fuzel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        fuzel = args == null ? null : (CollageTemplate) args.getSerializable("fuzel");
        // pageCounter must exist before the pager asks for the page decorator.
        onStoreLoaded();
    }

    @Override
    protected final void onStoreLoaded() {
        calculateGridMetrics();
        // The preview disk cache is named after the collage, so previews of another collage are
        // not reused.
        pageCounter = new FramePreviewImageLoader(new SizeF(getPageContentWidth(), getPageContentWidth()),
                preloadCount, fuzel == null ? "" : fuzel.fuzelId);
    }

    @Override
    protected final LoaderController getPageDecorator() {
        return pageCounter.renderer;
    }

    @Override
    public final int getPageIndex() {
        return 3;
    }

    @Override
    protected final void applyPackageList(List<PFPackage> packages) {
        // FrameItemProvider renders every frame against this collage.
        AssetLoaderHolder.getInstance().loader.startLoading(getAssetType(), packages, fuzel);
    }

    @Override
    protected final int resolveSelectedPackage(Bundle args) {
        return args == null ? -2147483646 : args.getInt("selected-package", -2147483646);
    }

    @Override
    protected final boolean isApplyVisible() {
        return true;
    }

    @Override
    public final void bindView(android.view.View view, Bundle result) {
        // A tapped frame goes to the canvas through the pending transition while the browser
        // stays open, so another frame can still be tried.
        selectedAssetId = result.getInt("asset-id");
        Bundle meta = (Bundle) result.clone();
        meta.putInt("package-id", getCurrentPackageId());
        meta.putBoolean("asset-applied-or-not", true);
        navigateWithBundle(meta, true);
        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public final boolean onToolbarItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_apply) {
            Bundle result = new Bundle();
            result.putString("asset-type", getAssetType());
            result.putInt("asset-id", selectedAssetId);
            result.putInt("package-id", getCurrentPackageId());
            result.putBoolean("asset-applied-or-not", true);
            navigateWithBundle(result, false);
            return true;
        }
        return super.onToolbarItemSelected(item);
    }

    @Override
    @Subscribe
    public void onAccountChanged(PositionHolder event) {
        super.onAccountChanged(event);
    }

    @Override
    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        super.onStoreLoadSuccessful(event);
    }

    @Override
    @Subscribe
    public void onStoreLoadFailed(ErrorEvent event) {
        super.onStoreLoadFailed(event);
    }

    @Override
    @Subscribe
    public void onPackageDownloaded(PackageFragmentHolder event) {
        super.onPackageDownloaded(event);
    }
}
