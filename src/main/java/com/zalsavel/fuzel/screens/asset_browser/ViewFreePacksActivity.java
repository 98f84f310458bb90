package com.zalsavel.fuzel.screens.asset_browser;

import android.os.Bundle;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

import unnamed.StoreManager;

/**
 * The store's free packs (asset browser menu "Free packs"), shown as a collection.
 */
public class ViewFreePacksActivity extends CollectionBrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getIntent().putIntegerArrayListExtra("package-id-list", packageIds(StoreManager.getFreePackages()));
            getIntent().putExtra("collectionName", getString(R.string.menu_free_packs));
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The ids of the given packages, in their order; none for a store not loaded yet.
     */
    static ArrayList<Integer> packageIds(List<PFPackage> packages) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (packages != null) {
            for (PFPackage pfPackage : packages)
                ids.add(pfPackage.getPackageId());
        }
        return ids;
    }
}
