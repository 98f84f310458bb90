/*
 * Runs the label variant of the asset browser. On creation it reads the label text from its
 * arguments, computes grid metrics and builds a LabelPreviewPager from them; that pager's renderer
 * is then served as the page decorator. The starting package comes either from the package id
 * saved in KeyValueStore or from the argument bundle, and finishFragment writes the current page's
 * package id back to that same key. applyPackageList hands packages, label text and font size to
 * the shared asset loader, while the event handlers just forward to the base class.
 */
package com.zalsavel.fuzel.assetsbrowser.label;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BasePackageFragment;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.List;

import unnamed.AssetLoaderHolder;
import unnamed.ErrorEvent;
import unnamed.LabelPreviewPager;
import unnamed.LoadSuccessEvent;
import unnamed.LoaderController;
import unnamed.PackageFragmentHolder;
import unnamed.PositionHolder;
import unnamed.KeyValueStore;
import unnamed.SizeF;
import com.squareup.otto.Subscribe;

public class LabelAssetBrowserDataFragment extends BaseAssetBrowserDataFragment {

	private boolean createNewLabel = true;

	private String selectedLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// When the bundle lacks the key, the default label string is used; if there are no
			// arguments at all, selectedLabel stays null.
			selectedLabel = bundle.getString("selected-label-string", getResources().getString(R.string.label_picker_default_text));
		}

		// Called here rather than waiting for a store event, so pageCounter exists before
		// getPageDecorator can dereference it.
		onStoreLoaded();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void calculateGridMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		Resources resources = getResources();

		final int viewHeight = getViewHeight();
		final int viewWidth = resources.getDisplayMetrics().widthPixels;

		// Padding and spacing are read from the vertical and horizontal dimens respectively;
		// itemWidth below actually takes the label item height dimension.
		padding = (int) resources.getDimension(R.dimen.new_store_label_item_padding_vertical);
		spacing = (int) resources.getDimension(R.dimen.new_store_label_item_padding_horizontal);
		pageWidth = viewWidth;

		itemWidth = (int) resources.getDimension(R.dimen.newstore_label_item_height);

		// Pages to preload: e.g. viewHeight 1800 and pageWidth 1080 give ceil(1.67)=2, plus 2 is
		// 4, then scaled by getPageRange (4×3=12 for a range of 3).
		preloadCount = ((int) Math.ceil((float) viewHeight / pageWidth) + 2);
		preloadCount = 1 * preloadCount * getPageRange();
	}

	@Override
	protected final void onStoreLoaded() {
		calculateGridMetrics();
		// Preview content height is itemWidth minus padding on both sides, e.g. 120 − 2×10 = 100
		// px.
		pageCounter = new LabelPreviewPager(new SizeF(getPageContentWidth(), itemWidth - padding * 2), preloadCount);
	}

	@Override
	public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateContentView(inflater, container, savedInstanceState);
		if (view != null && view instanceof ViewGroup) {
			rootView = (ViewGroup) view;
		}
		return view;
	}

	@Override
	protected final boolean isApplyVisible() {
		return false;
	}

	@Override
	protected final int resolveSelectedPackage(Bundle bundle) {
		createNewLabel = bundle.getBoolean("selected-label-create-new", true);
		// When creating a new label outside trial mode, the browser reopens the last package saved
		// by finishFragment; otherwise it uses the "selected-package" argument, with the same
		// default in both cases.
		return createNewLabel && !trialMode ?
				KeyValueStore.getInt("label-last-visited-pkg-id", -2147483646) :
				bundle.getInt("selected-package", -2147483646);
	}

	@Override
	public final void finishFragment() {
		final int cIndex = mViewPager.getCurrentItem();
		Fragment fragment = null;
		if (pagerAdapter != null) {
			fragment = pagerAdapter.getFragmentAt(cIndex);
		}

		int packageId = -2147483646;
		if (fragment != null && fragment instanceof BasePackageFragment) {
			packageId = getFragmentPackageId((BasePackageFragment) fragment);
		}

		// Saves only when the current page resolved to a package fragment, so a failed lookup
		// never overwrites the stored id.
		if (packageId != -2147483646) {
			KeyValueStore.setInt("label-last-visited-pkg-id", packageId);
		}

		super.finishFragment();
	}

	@Override
	public final void setExpanded(boolean expand) {
		// INVISIBLE rather than GONE keeps the top bar's space, so the content does not shift.
		mAssetTopBar.setVisibility((expand ? View.VISIBLE : View.INVISIBLE));
	}

	@Override
	public final int getPageIndex() {
		return 1;
	}

	@Override
	protected final LoaderController getPageDecorator() {
		return pageCounter.renderer;
	}

	@Override
	@Subscribe
	public void onAccountChanged(PositionHolder argsHolder) {
		super.onAccountChanged(argsHolder);
	}

	@Override @Subscribe
	public void onStoreLoadSuccessful(LoadSuccessEvent event) {
		super.onStoreLoadSuccessful(event);
	}

	@Override
	@Subscribe
	public void onStoreLoadFailed(ErrorEvent holder) {
		super.onStoreLoadFailed(holder);
	}

	@Override
	@Subscribe
	public void onPackageDownloaded(PackageFragmentHolder holder) {
		super.onPackageDownloaded(holder);
	}

	@Override
	protected final void applyPackageList(List<PFPackage> dataSet) {
		AssetLoaderHolder.getInstance().loader.startLoading(getAssetType(), dataSet, selectedLabel,
				Float.valueOf(getResources().getDimension(R.dimen.preview_grid_label_fontsize)));
	}
}
