package com.zalsavel.fuzel.assetsbrowser.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.zalsavel.common.base.BaseNABFragment;

import java.lang.ref.WeakReference;

import unnamed.AssetBrowserHost;
import unnamed.ExpandableListener;
import unnamed.FuzelStore;
import unnamed.PageIndexProvider;

/**
 * The abstract top level of all fragments that display an asset package. The hosting activity
 * provides a data source, a pool owner that keeps reusable layouts, a navigator and a purchase
 * host; the fragment keeps weak references to them.
 */
public abstract class BasePackageFragment extends BaseNABFragment {

    /**
     * Handler that schedules delayed loading
     */
    protected FragmentHandler loadHandler;

    /**
     * Static, so one instance is shared by all package fragments.
     */
    protected static final Interpolator interpolator = new DecelerateInterpolator();

    /**
     * An unique package id
     */
    protected int packageId;

    /**
     * The page index of this fragment
     */
    public int pageIndex;

    /**
     * Check if the package is trial
     */
    public boolean trialPackage;

    /**
     * Weak reference to data source
     */
    private WeakReference<ExpandableListener> dataSourceRef;

    /**
     * Weak reference to pool host
     */
    private WeakReference<AssetBrowserHost> poolOwnerRef;

    /**
     * Weak reference to navigator
     */
    private WeakReference<FuzelStore> navigatorRef;

    /**
     * Weak reference to purchaseHost
     */
    private WeakReference<PageIndexProvider> purchaseHostRef;

    // -------------------------------------------------------------------------------------------
    // Initialization                                                                          \\
    // -------------------------------------------------------------------------------------------

    /**
     * Handler that delivers delayed load messages to a fragment
     */
    public abstract static class FragmentHandler extends Handler {
        // Special message to load something
        protected static final int WHAT_LOAD_FRAMES = 21331;

        /**
         * Weak, so a queued delayed message does not keep a destroyed fragment alive.
         */
        protected WeakReference<BasePackageFragment> fragmentRef;

        public FragmentHandler(BasePackageFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public final void scheduleLoad() {
            // Delivered after 20ms. Handlers that remove WHAT_LOAD_FRAMES on receipt collapse
            // repeated calls into one load.
            sendEmptyMessageDelayed(WHAT_LOAD_FRAMES, 20);
        }
    }

    /**
     * Initialize arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init data
        Bundle args = getArguments();

        // Arguments are required. Without them the fragment fails in onCreate.
        if (args == null) {
            throw new IllegalArgumentException("No arguments");
        }

        // Missing keys default to 0 for the package id, -1 for the page index and false for the
        // trial flag.
        packageId = args.getInt("package-id");
        pageIndex = args.getInt("page-index", -1);
        trialPackage = args.getBoolean("trial-package");
    }

    /**
     * Get the package id
     */
    public final int getPackageId() {
        return packageId;
    }

    public final boolean isReady() {
        // True only while the data source, pool owner and purchase host are all still reachable.
        // The navigator is not checked.
        return dataSourceRef != null && dataSourceRef.get() != null
                && poolOwnerRef != null && poolOwnerRef.get() != null
                && purchaseHostRef != null && purchaseHostRef.get() != null;
    }

    /**
     * Each call replaces all four references with the ones from the given activity. The activity
     * must implement AssetBrowserProvider, otherwise this throws.
     */
    protected final void bindHosts(Activity activity) {
        // Init hosts
        if (activity instanceof AssetBrowserProvider) {
            AssetBrowserProvider provider = (AssetBrowserProvider) activity;
            dataSourceRef = new WeakReference<>(provider.getDataSource());
            poolOwnerRef = new WeakReference<>(provider.getPoolOwner());
            navigatorRef = new WeakReference<>(provider.getNavigator());
            purchaseHostRef = new WeakReference<>(provider.getPurchaseHost());
        } else {
            throw new IllegalStateException("Activity should implement AssetBrowserInterfaceProvider");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds again here as well as in onAttach, so the references point at the current
        // activity's hosts.
        bindHosts(getActivity());
    }

    /**
     * Obtain references to the hosts
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bindHosts(activity);
    }

    // -------------------------------------------------------------------------------------------
    // Getters                                                                                 \\
    // -------------------------------------------------------------------------------------------

    /**
     * Get the current pool owner
     *
     * @return the pool owner, or null if not available
     */
    public final AssetBrowserHost getPoolOwner() {
        // These getters return null before binding or after the referenced host has been
        // collected, so callers must handle null.
        if (poolOwnerRef != null) {
            return poolOwnerRef.get();
        }
        return null;
    }

    /**
     * Get the current data source
     *
     * @return the data source, or null if not available
     */
    public final ExpandableListener getDataSource() {
        if (dataSourceRef != null) {
            return dataSourceRef.get();
        }
        return null;
    }

    /**
     * Get the current navigator
     *
     * @return the navigator, or null if not available
     */
    public final FuzelStore getNavigator() {
        if (navigatorRef != null) {
            return navigatorRef.get();
        }
        return null;
    }

    /**
     * Get the current purchase host
     *
     * @return the purchase host, or null if not available
     */
    public final PageIndexProvider getPurchaseHost() {
        if (purchaseHostRef != null) {
            return purchaseHostRef.get();
        }
        return null;
    }

    /**
     * A class can get an AssetsBrowser object
     */
    public interface AssetBrowserProvider {

        ExpandableListener getDataSource();

        AssetBrowserHost getPoolOwner();

        PageIndexProvider getPurchaseHost();

        FuzelStore getNavigator();
    }

    // -------------------------------------------------------------------------------------------
    // Abstract class                                                                          \\
    // -------------------------------------------------------------------------------------------

    protected abstract String getAssetType();
}
