/*
 * The arguments pick the collection: a list of package ids, or a promotion id when no list is
 * given. onCreateContentView either starts a store load or builds the sections at once. Between
 * onStart and onStop the fragment is on the app event bus: a successful load rebuilds the
 * sections, and a failed one hides the progress bar. showPacks filters the store's packages
 * through findPackages, groups them by type and gives each group to PackCollectionView as a
 * section. A tapped item goes to listener together with the view's full item list.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.pack.PackCollectionView;
import com.zalsavel.fuzel.screens.components.pack.PackSectionView;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.DownloadInfo;
import unnamed.ErrorEvent;
import unnamed.LoadSuccessEvent;
import unnamed.StoreManager;
import com.squareup.otto.Subscribe;

/**
 * The packs of a collection (a promotion, one package, or a list of package ids), one section per
 * asset type. A tapped pack goes to the listener, which opens the asset browser of its type.
 */
public class CollectionBrowserFragment extends BaseActionBarFragment {

    /**
     * The host implements it and gets the tapped item together with every item the view holds.
     */
    public interface CollectionListener {
        void onCollectionSelected(DownloadInfo selected, List<DownloadInfo> currentList);
    }

    public CollectionListener listener;

    private PackCollectionView collectionView;
    private ProgressBar progressBar;
    private View placeholder;

    /**
     * Only the promotion id goes into the arguments, with no id list, so findPackages selects by
     * discount.
     */
    public static CollectionBrowserFragment newPromotionInstance(int promotionId) {
        Bundle args = new Bundle();
        args.putInt("promotion-id", promotionId);
        return newInstance(args);
    }

    /**
     * Wraps the single id in a one-element list and passes no title, so the toolbar title is left
     * as it is.
     */
    public static CollectionBrowserFragment newPackageInstance(int packageId) {
        ArrayList<Integer> ids = new ArrayList<>(1);
        ids.add(packageId);
        return newInstance(ids, null);
    }

    /**
     * A null title leaves the toolbar title unchanged. A null list makes findPackages take the
     * promotion branch with getInt's default of 0.
     */
    public static CollectionBrowserFragment newInstance(ArrayList<Integer> packageIds, String title) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("package-id-list", packageIds);
        args.putString("collection-name", title);
        return newInstance(args);
    }

    private static CollectionBrowserFragment newInstance(Bundle args) {
        CollectionBrowserFragment fragment = new CollectionBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_collection_browser, container, false);
        collectionView = (PackCollectionView) view.findViewById(R.id.collectionView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        placeholder = view.findViewById(R.id.placeholder);

        // With no listener set, taps do nothing.
        collectionView.setOnItemClickListener(new PackSectionView.OnPackItemClickListener() {
            @Override
            public void onItemClick(PackSectionView sender, View itemView, DownloadInfo item) {
                if (listener != null)
                    listener.onCollectionSelected(item, collectionView.getItemList());
            }
        });

        String title = getArguments().getString("collection-name");
        if (title != null)
            setToolbarTitle(title);
        setupActionBar();

        // The store is only fetched when this screen is the first to need it (a deep link).
        if (StoreManager.getInstance().packages == null || StoreManager.getInstance().packages.isEmpty())
            reload(false, false);
        else
            showPacks();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so a store event that fires while the
        // fragment is stopped is not delivered to it.
        App.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        App.getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * Fetches the store again, after which the sections are rebuilt.
     */
    public void reload(boolean cleanCache, boolean forceRefresh) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        // The subscribers below react to the outcome, success or error.
        StoreManager.getInstance().loadStoreData(3, cleanCache, forceRefresh);
    }

    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        // Before the view exists there is nothing to fill, so the event is ignored.
        if (collectionView != null)
            showPacks();
    }

    @Subscribe
    public void onStoreLoadFailed(ErrorEvent event) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            // The placeholder appears only when the view holds no items, so a failed refresh keeps
            // the sections already shown.
            placeholder.setVisibility(collectionView.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private List<PFPackage> findPackages() {
        List<PFPackage> all = StoreManager.getInstance().packages;
        List<PFPackage> found = new ArrayList<>();
        // With no store data, findPackages returns an empty list and showPacks then shows the
        // placeholder.
        if (all == null)
            return found;
        List<Integer> ids = getArguments().getIntegerArrayList("package-id-list");
        // A promotion shows the packs its discount applies to, while it is the one in force: the
        // store prices packs by that promotion only.
        boolean promotionInForce = StoreManager.isActivePackage(getArguments().getInt("promotion-id"));
        for (PFPackage pfPackage : all) {
            // An id list takes precedence over the promotion. Ids [4, 9] match only packages 4 and
            // 9, in whatever order the ids come. With no list and promotion 7 in force, every
            // discounted pack matches; with promotion 7 not in force, none do.
            if (ids != null ? ids.contains(pfPackage.getPackageId()) : promotionInForce && pfPackage.isDiscounted())
                found.add(pfPackage);
        }
        return StoreManager.sortPackages(found);
    }

    private void showPacks() {
        // A LinkedHashMap keeps the sections in the order their type first appears in the sorted
        // list. Types A, B, A give section A with two packs, then section B.
        Map<String, List<DownloadInfo>> sections = new LinkedHashMap<>();
        for (PFPackage pfPackage : findPackages()) {
            DownloadInfo info = new DownloadInfo();
            // Each item carries the package id in index, the type in name (the section key), the
            // pack name in url and the mini banner in path.
            info.index = pfPackage.getPackageId();
            info.name = pfPackage.getType();
            info.url = pfPackage.getName();
            info.path = pfPackage.getMiniBanner();
            info.enabled = false;
            if (!sections.containsKey(info.name))
                sections.put(info.name, new ArrayList<DownloadInfo>());
            sections.get(info.name).add(info);
        }

        collectionView.clearSections();
        // Sections and items are both cleared first, so a rebuild replaces the old content instead
        // of adding to it.
        collectionView.items = null;
        for (Map.Entry<String, List<DownloadInfo>> section : sections.entrySet())
            collectionView.addSection(section.getKey(), section.getValue());

        progressBar.setVisibility(View.GONE);
        // The placeholder shows only when no pack matched.
        placeholder.setVisibility(sections.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
