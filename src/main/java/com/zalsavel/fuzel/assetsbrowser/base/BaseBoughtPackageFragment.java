/*
 * Shows one package page's assets in a RecyclerView grid. onCreate takes the shared asset loader
 * and creates the load listener and handler. onCreateView binds the hosts, reuses a pooled root
 * layout or inflates one, sizes the cells from the screen width and calls loadAssets. loadAssets
 * fills the adapter at once, or waits through a loader callback or through onDataReady.
 * populateAdapter keeps rescheduling itself through the handler until the data source is expanded.
 * Item clicks pass a bundle to the pool owner, and onDestroy unregisters from the loader and
 * returns the root view to a pool of at most two.
 */
package com.zalsavel.fuzel.assetsbrowser.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.fill.FillBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.frame.FrameBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.label.LabelBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.sticker.StickerBoughtPackageFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AdConfig;
import unnamed.AssetCallback;
import unnamed.AssetListAdapter;
import unnamed.AssetLoaderHolder;
import unnamed.AssetLoaderManager;
import unnamed.AssetViewHolder;
import unnamed.DataObserver;
import unnamed.FeatureFlags;
import unnamed.ImageCacheManager;
import unnamed.LoaderController;
import unnamed.Logger;
import unnamed.PhotoSelection;
import unnamed.BasePhotoAdapter;

/**
 * The base class to display assets in a package that have been bought or will be tried out.
 */
public abstract class BaseBoughtPackageFragment extends BasePackageFragment
        implements DataObserver, BasePhotoAdapter.OnPositionListener {

    /**
     * Gates the Crashlytics and Logger debug output in this class and its nested listener.
     */
    private static final boolean DEBUG = FeatureFlags.enabled;
    public int layoutRes;

    // Views & data sources
    public AssetListAdapter adapter;
    public RecyclerView gridView;
    public View tryOutHeader;
    public View rootView;
    // LayoutManager
    private RecyclerView.LayoutManager layoutManager;
    // Dimensions
    public int itemWidth = 100;
    public int itemHeight = 100;
    public int itemPadding = 10;
    public int itemSpacing = 10;
    // Listener
    private AssetLoaderManager assetLoader;
    private AssetCallback loadListener;
    // Misc
    public int selectedPosition = -2147483646;
    protected boolean restoringState = false;

    /**
     * Set up the asset loader, the load listener and the load handler
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set to true only when the fragment is recreated from a saved state bundle.
        restoringState = savedInstanceState != null;

        // The loader is shared through the holder, so every callback and observer registration
        // below is keyed by pageIndex.
        assetLoader = AssetLoaderHolder.getInstance().loader;
        loadListener = new BoughtListListener(this);
        // Must run before onCreateView, which inflates layoutRes. Subclasses can override
        // setLayoutResource to use another layout.
        setLayoutResource();
        loadHandler = new BoughtPackageHandler(this);
    }

    // -------------------------------------------------------------------------------------------
    // Initialization                                                                          \\
    // -------------------------------------------------------------------------------------------

    /**
     * Get a pooled layout for reuse
     *
     * @return a pooled layout
     */
    public View obtainPooledLayout() {
        // Takes the oldest pooled view at index 0. It returns null when there is no pool owner, no
        // pool or an empty pool, and inflateLayout then inflates a new view.
        if (getPoolOwner() != null && getPoolOwner().getAssetViews() != null) {
            AssetViewHolder poolManager = getPoolOwner().getAssetViews();
            if (poolManager.headerViews.size() > 0) {
                if (AssetViewHolder.enabled) {
                    Crashlytics.log(Log.INFO, "LayoutPoolManager", "Get a bought layout from pool");
                }
                return poolManager.headerViews.remove(0);
            }
        }
        return null;
    }

    /**
     * Recycle layout for this fragment in hosts pool manager
     */
    public void recycleLayout() {
        if (getPoolOwner() != null && getPoolOwner().getAssetViews() != null) {
            AssetViewHolder poolManager = getPoolOwner().getAssetViews();
            if (rootView != null) {
                if (AssetViewHolder.enabled) {
                    Crashlytics.log(Log.INFO, "LayoutPoolManager", "Recycle a bought layout to pool");
                }
                // New views go to the end of the pool and the oldest is dropped past two entries.
                // For example, adding to a pool of 2 gives 3, then removing index 0 leaves the two
                // newest.
                poolManager.headerViews.add(rootView);
                if (poolManager.headerViews.size() > 2) {
                    if (AssetViewHolder.enabled) {
                        Crashlytics.log(Log.INFO, "LayoutPoolManager", "Pool is full. Remove a layout.");
                    }
                    poolManager.headerViews.remove(0);
                }
            }
        }
    }

    /**
     * Inflate the layout for this fragment
     *
     * @param inflater  LayoutInflater used to inflate views in the fragment
     * @param container The parent that this fragment's UI should be attached to
     */
    public void inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // A freshly inflated view gets an ItemViewHolder tag, so a pooled view can restore its
        // grid and header without findViewById. This relies on every pooled headerView having been
        // tagged here.
        rootView = obtainPooledLayout();
        if (rootView == null) {
            rootView = inflater.inflate(layoutRes, container, false);
            gridView = (RecyclerView) rootView.findViewById(R.id.grid_view);
            tryOutHeader = rootView.findViewById(R.id.try_out_header);
            // Store the views
            ItemViewHolder holder = new ItemViewHolder();
            holder.gridView = gridView;
            holder.headerView = tryOutHeader;
            rootView.setTag(holder);
        } else {
            // Restore views
            ItemViewHolder holder = (ItemViewHolder) rootView.getTag();
            gridView = holder.gridView;
            tryOutHeader = holder.headerView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Hosts are bound again here because obtainPooledLayout needs getPoolOwner before the
            // layout exists.
            bindHosts(getActivity());
        }
        inflateLayout(inflater, container);
        // Update the metrics
        updateGridMetrics();

        // Make a grid layout
        layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        gridView.setLayoutManager(layoutManager);
        // Recycle pool
        gridView.setRecycledViewPool(getViewPool());
        gridView.setHasFixedSize(true);

        // Scroll to the selected item
        int selected = -1;
        // The adapter field can outlive an earlier view of this fragment, so its selection is
        // restored before a new load replaces it.
        if (adapter != null) {
            selected = adapter.getSelectedPosition();
        }
        if (selected >= 0) {
            gridView.scrollToPosition(selected);
        }


        // Add bottom padding
        if (shouldShowTryOut()) {
            // Converts 50dp to pixels for the current screen. For example, at density 2.0 this
            // gives 100 px, and the cast truncates any fraction.
            int pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            gridView.setPadding(0, 0, 0, pixelSize);
        }

        // Hide or show try out header view
        tryOutHeader.setVisibility(trialPackage ? View.VISIBLE : View.GONE);

        // Load assets;
        loadAssets();

        return rootView;
    }

    // -------------------------------------------------------------------------------------------
    // Item deals                                                                          \\
    // -------------------------------------------------------------------------------------------

    /**
     * React to an item click
     */
    @Override
    public void onPositionChanged(int position) {

        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "BaseBoughtItemClick", "Click on item position: " + position);
        }

        // Further taps are ignored until something calls setGridEnabled(true).
        setGridEnabled(false);

        if (shouldRefreshFirst()) {
            showLoading();
        }

        Bundle args = buildItemArgs(position);

        // Insert the correct asset type to the item arguments
        args.putString("asset-type", getAssetType());
        // A cloned Bundle (a shallow copy) is what reaches the pool owner, not args itself.
        Bundle anotherArgs = (Bundle) args.clone();

        selectedPosition = position;

        getPoolOwner().bindView(null, anotherArgs);
    }

    /**
     * Indicate we should show a loading indicator when an item selected.
     *
     * @return true to show a loading indicator
     */
    public boolean shouldRefreshFirst() {
        return false;
    }

    // -------------------------------------------------------------------------------------------
    // Life cycle                                                                          \\
    // -------------------------------------------------------------------------------------------

    /**
     * Cleanup
     */
    @Override
    public void onDestroy() {
        // Removes both registrations keyed by pageIndex, whichever one loadAssets made.
        assetLoader.unregisterCallback(pageIndex);
        assetLoader.unregisterObserver(pageIndex);
        if (adapter != null) {
            AssetListAdapter.preloadResources();
        }

        // Clear the grid's adapter and layout manager
        gridView.setAdapter(null);
        gridView.setLayoutManager(null);

        recycleLayout();

        super.onDestroy();
    }

    /**
     * Refresh the grid items
     */
    public final void deliverPendingResults() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Views                                                                               \\
    // -------------------------------------------------------------------------------------------

    /**
     * Update the item metrics based on the screen width and the column count
     */
    protected void updateGridMetrics() {
        Resources res = getResources();
        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            // Square cells fill the screen width. For example, 1080 px wide with 4 spans gives
            // itemWidth and itemHeight of 270, and the padding dimension is also used as the
            // spacing.
            itemWidth = metrics.widthPixels / getSpanCount();
            itemHeight = itemWidth;
            itemPadding = (int) res.getDimension(R.dimen.preview_grid_item_padding);
            itemSpacing = itemPadding;
        }
    }

    /**
     * Set the layout resource of this fragment
     */
    public void setLayoutResource() {
        layoutRes = R.layout.frag_base_bought_pkg;
    }

    /**
     * Create grid adapter, should not call this directly
     */
    protected final void populateAdapter(List<PhotoSelection> userAssetList) {
        // Make a grid adapter
        if (!isReady()) {
            // Returns without scheduling a retry when any host reference is missing.
            return;
        }
        if (!getDataSource().isExpanded()) {
            // Try again later
            loadHandler.scheduleLoad();
            return;
        }

        // selected becomes the list position whose selection.index matches this value, or 0 when
        // nothing matches. For example, indices [5, 8, 9] with value 8 give position 1.
        int selectedAssetIndex = getPoolOwner().getPageCount();
        int selected = 0;

        if (selectedAssetIndex != -2147483646) {
            for (int i = 0; i < userAssetList.size(); i++) {
                PhotoSelection selection = userAssetList.get(i);
                if (selection.index == selectedAssetIndex) {
                    selected = i;
                    break;
                }
            }
        }

        ImageCacheManager imageCacheManager = getNavigator().getDatabase();
        adapter = createAdapter(imageCacheManager, userAssetList, selectedAssetIndex);
        // Add a provider
        imageCacheManager.setProvider(pageIndex, adapter);
        gridView.setAdapter(adapter);
        adapter.setListener(this);

        // The layout manager is set in onCreateView and cleared in onDestroy, so the scroll only
        // runs while a view exists.
        if (gridView.getLayoutManager() != null) {
            gridView.scrollToPosition(selected);
        }
    }

    protected AssetListAdapter createAdapter(ImageCacheManager imageCacheManager, List<PhotoSelection> photoSelection, int selected) {
        //noinspection ConstantConditions
        return new AssetListAdapter(imageCacheManager, App.getInstance(),
                getItemSource(), photoSelection, getPackageType(), isTrialOnly(),
                selected, pageIndex, itemWidth, itemHeight,
                itemPadding, itemSpacing, getAssetType(), getPoolOwner(), getDataSource());
    }

    @Override
    public final String getAssetType() {
        // The string depends on the concrete subclass, and any other subclass gets null, which
        // onPositionChanged still stores under "asset-type".
        if (this instanceof FrameBoughtPackageFragment) {
            return "frame";
        } else if (this instanceof StickerBoughtPackageFragment) {
            return "sticker";
        } else if (this instanceof LabelBoughtPackageFragment) {
            return "label";
        } else if (this instanceof FillBoughtPackageFragment) {
            return "pattern";
        }
        return null;
    }

    public void loadAssets() {
        // Takes one of three paths. Loaded assets fill the grid now. While the loader is busy, a
        // callback is registered and load is requested. Otherwise this fragment waits as an
        // observer for onDataReady.
        if (assetLoader.isLoaded(pageIndex)) {
            populateAdapter(assetLoader.getAssets(pageIndex));
        } else if (assetLoader.isLoading()) {
            assetLoader.registerCallback(pageIndex, loadListener);
            assetLoader.load(pageIndex);
        } else {
            assetLoader.registerObserver(pageIndex, this);
        }
    }

    @Override
    public final void onDataReady() {
        if (isReady() && assetLoader != null) {
            // The observer is removed before loadAssets runs again, so each registration fires
            // once and loadAssets can take a different path.
            assetLoader.unregisterObserver(pageIndex);
            loadAssets();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Helpers                                                                             \\
    // -------------------------------------------------------------------------------------------

    protected abstract Bundle buildItemArgs(int position);

    public final void setGridEnabled(boolean enabled) {
        gridView.setEnabled(enabled);
    }

    protected abstract LoaderController getItemSource();

    protected abstract int getPackageType();

    protected abstract boolean isTrialOnly();

    protected abstract int getSpanCount();

    protected abstract RecyclerView.RecycledViewPool getViewPool();

    public boolean shouldShowTryOut() {
        return AdConfig.getInstance().isAssetBrowserBannerAdsEnabled();
    }

    // -------------------------------------------------------------------------------------------
    // Loader                                                                              \\
    // -------------------------------------------------------------------------------------------

    /**
     * Handler that populates the adapter when a scheduled load fires
     */
    static final class BoughtPackageHandler extends FragmentHandler {
        public BoughtPackageHandler(BasePackageFragment fragment) {
            super(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            BaseBoughtPackageFragment fragment = null;
            if (fragmentRef != null) {
                fragment = (BaseBoughtPackageFragment) fragmentRef.get();
            }

            // The fragment is held weakly and may be gone or finishing when a delayed message
            // arrives.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // Drops any remaining queued load messages, so several scheduleLoad calls before the
            // first one fires lead to one populate.
            removeMessages(FragmentHandler.WHAT_LOAD_FRAMES);

            switch (msg.what) {
                case FragmentHandler.WHAT_LOAD_FRAMES:
                    if (fragment.isReady()) {
                        List<PhotoSelection> assets = fragment.assetLoader.getAssets(fragment.pageIndex);
                        fragment.populateAdapter(assets);
                    }
                    break;
            }
        }
    }

    /**
     * Listener for the results of loading the asset list
     */
    static final class BoughtListListener implements AssetCallback {

        // Storage references
        private WeakReference<BaseBoughtPackageFragment> fragmentRef;

        /**
         * Create a load listener with a fragment
         *
         * @param fragment that contains this listener
         */
        BoughtListListener(BaseBoughtPackageFragment fragment) {
            // Held weakly so the shared loader, which keeps this listener, does not keep a
            // destroyed fragment alive.
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Called when the asset list is loaded, ready to create adapter
         */
        @Override
        public final void onLoaded(List<PhotoSelection> assetList) {
            BaseBoughtPackageFragment fragment = null;
            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }

            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // Unregisters before the host checks, so the callback is released even when populate
            // is skipped.
            fragment.assetLoader.unregisterCallback(fragment.pageIndex);
            if (fragment.getPoolOwner() == null || fragment.getDataSource() == null) {
                return;
            }

            fragment.populateAdapter(assetList);
        }

        /**
         * Called when the asset list cannot be loaded
         *
         * @param throwable The exception by data load
         */
        @Override
        public final void onError(Throwable throwable) {
            if (DEBUG) {
                Logger.logDebugWithError("BaseBoughtPackageFragment", "Loading asset list failed", throwable);
            }

            BaseBoughtPackageFragment fragment = null;
            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // On failure it only unregisters, so no retry happens and the grid stays without an
            // adapter.
            fragment.assetLoader.unregisterCallback(fragment.pageIndex);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Storage class                                                                       \\
    // -------------------------------------------------------------------------------------------

    /**
     * Holds the views of a pooled layout
     */
    static final class ItemViewHolder {
        /**
         * Stored as the root view's tag so a pooled layout can give back its grid and header
         * views.
         */
        RecyclerView gridView;
        View headerView;
    }
}
