/*
 * Lists a collection of packages and opens an asset browser for the package the user picks. On
 * first creation the collection fragment is built from the first intent extra found, in this
 * order: "promotionID", "packageID", "data", "package-id-list". After recreation both fragments
 * are found by tag. Selection builds a browser fragment with its own arguments and keeps it in a
 * field, and the four data-source getters return that field.
 */
package com.zalsavel.fuzel.screens.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BasePackageFragment;
import com.zalsavel.fuzel.screens.fragments.CollectionBrowserFragment;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import unnamed.AssetBrowserFragmentFactory;
import unnamed.AssetBrowserHost;
import unnamed.DownloadInfo;
import unnamed.ExpandableListener;
import unnamed.FuzelStore;
import unnamed.PageIndexProvider;
import unnamed.SelectionBundleFactory;
import unnamed.ViewTransitionManager;

public class CollectionBrowserActivity extends FZBaseAccountActivity
        implements BasePackageFragment.AssetBrowserProvider,
        CollectionBrowserFragment.CollectionListener {

    private CollectionBrowserFragment collectionFragment;
    private BaseAssetBrowserDataFragment assetBrowserFragment;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The promotion and package ids arrive as strings and are parsed with Integer.valueOf.
            if (intent.hasExtra("promotionID")) {
                collectionFragment = CollectionBrowserFragment.newPromotionInstance(Integer.valueOf(intent.getStringExtra("promotionID")));
            } else if (intent.hasExtra("packageID")) {
                collectionFragment = CollectionBrowserFragment.newPackageInstance(Integer.valueOf(intent.getStringExtra("packageID")));
            } else if (intent.hasExtra("data")) {
                String value = intent.getStringExtra("data");
                ArrayList<Integer> ints = new ArrayList<>();
                // "data" holds ';'-separated ids, for example "4;7;12" becomes [4, 7, 12]. Any
                // part that is not a number makes Integer.valueOf throw NumberFormatException.
                String[] arr = value.split(";");
                for (String a : arr) {
                    ints.add(Integer.valueOf(a));
                }
                // "modifiedName" is preferred over "collectionName" as the title.
                String title = intent.hasExtra("modifiedName") ? intent.getStringExtra("modifiedName") : intent.getStringExtra("collectionName");
                collectionFragment = CollectionBrowserFragment.newInstance(ints, title);
            } else if (intent.hasExtra("package-id-list")) {
                String title = intent.getStringExtra("collectionName");
                collectionFragment = CollectionBrowserFragment.newInstance(
                        intent.getIntegerArrayListExtra("package-id-list"),
                        title);
            } else {
                throw new IllegalStateException("Missing data to initialize browser activity");
            }
            addFragment(collectionFragment, "CollectionFragment", false);
        } else {
            collectionFragment = (CollectionBrowserFragment) findFragmentByTag("CollectionFragment");
            assetBrowserFragment = (BaseAssetBrowserDataFragment) findFragmentByTag("AssetBrowserFragment");
        }
        // Set after both branches, because a fragment recreated from saved state does not keep
        // this reference.
        collectionFragment.listener = this;
    }

    @Override
    protected final boolean isLoginRequired() {
        return false;
    }

    @Override
    protected final void onFragmentAttached(BaseNABFragment contentFragment) {
        // Only an attached asset browser starts the transition from the collection view.
        if (contentFragment instanceof BaseAssetBrowserDataFragment) {
            ViewTransitionManager.getInstance().startTransition(
                    collectionFragment, contentFragment);
        }
    }

    @Override
    public final void onUserLoggedOut(ParseUser user) {
        super.onUserLoggedOut(user);
        if (collectionFragment != null) {
            // Logging in or out reloads the collection with the same flags.
            collectionFragment.reload(false, true);
        }
    }

    @Override
    public final void onUserLoggedIn(ParseUser user) {
        super.onUserLoggedIn(user);
        if (collectionFragment != null) {
            collectionFragment.reload(false, true);
        }
    }

    @Override
    public final ExpandableListener getDataSource() {
        // Null until a collection is selected or a browser is restored by tag.
        return assetBrowserFragment;
    }

    @Override
    public final AssetBrowserHost getPoolOwner() {
        return assetBrowserFragment;
    }

    @Override
    public final FuzelStore getNavigator() {
        return assetBrowserFragment;
    }

    @Override
    public final PageIndexProvider getPurchaseHost() {
        return assetBrowserFragment;
    }

    @Override
    public final void onCollectionSelected(DownloadInfo selected, List<DownloadInfo> currentList) {
        // Keeps the order of the currently shown packages, passed on as "display-package-list".
        ArrayList<Integer> list = new ArrayList<>(currentList.size());
        for (DownloadInfo info : currentList) {
            list.add(info.index);
        }
        String packageType = selected.name;
        int packageIndex = selected.index;
        Bundle args;
        // The selected item's name is the package type: "frame" and "label" start from their
        // factory bundles, and any other type starts from an empty bundle. The shared keys are
        // added afterwards.
        switch (packageType) {
            case "frame":
                args = SelectionBundleFactory.buildEditorArgs(null);
                break;
            case "label":
                args = SelectionBundleFactory.buildSelectionArgs((Object) null);
                break;
            default:
                args = new Bundle();
                break;
        }
        args.putInt("selected-package", packageIndex);
        args.putIntegerArrayList("display-package-list", list);
        args.putBoolean("show-banner-only", true);
        // Kept in the field so the getters above return this browser, and added under the tag that
        // onCreate looks up after recreation.
        assetBrowserFragment = AssetBrowserFragmentFactory.createFragment(packageType, args);
        addFragment(assetBrowserFragment, "AssetBrowserFragment", true);
    }
}
