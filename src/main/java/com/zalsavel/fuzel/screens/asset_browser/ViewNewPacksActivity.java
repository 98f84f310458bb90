/*
 * Before the collection screen is built, puts into the launching intent the ids of the store packs
 * marked new and the collection title. CollectionBrowserActivity then shows them as a collection.
 */
package com.zalsavel.fuzel.screens.asset_browser;

import android.os.Bundle;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.util.ArrayList;
import java.util.List;

import unnamed.StoreManager;

/**
 * The packs marked new in the store (asset browser menu "New packs"), shown as a collection.
 */
public class ViewNewPacksActivity extends CollectionBrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is built only when there is no saved state; a recreated activity leaves the
        // extras as they are.
        if (savedInstanceState == null) {
            List<PFPackage> newPackages = new ArrayList<>();
            List<PFPackage> packages = StoreManager.getInstance().packages;
            // A store not loaded yet leaves the list empty, so the collection opens with no packs.
            if (packages != null) {
                for (PFPackage pfPackage : packages)
                    if (pfPackage.isNew())
                        newPackages.add(pfPackage);
            }
            // The ids are taken after StoreManager.sortPackages, so the collection keeps the
            // store's sorted order, not the order the packages were loaded in.
            getIntent().putIntegerArrayListExtra("package-id-list", ViewFreePacksActivity.packageIds(StoreManager.sortPackages(newPackages)));
            getIntent().putExtra("collectionName", getString(R.string.menu_new_packs));
        }
        // Runs after the extras are in place, so anything the base onCreate reads from the intent
        // already sees them.
        super.onCreate(savedInstanceState);
    }
}
