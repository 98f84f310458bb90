/*
 * Before the collection screen is built, puts into the launching intent the ids of the discounted
 * store packs and the collection title. CollectionBrowserActivity then shows them as a collection.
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
 * The packs on sale under the active promotion (asset browser menu "Promotions"), shown as a
 * collection.
 */
public class ViewPromoPacksActivity extends CollectionBrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is built only when there is no saved state; a recreated activity leaves the
        // extras as they are.
        if (savedInstanceState == null) {
            List<PFPackage> promoted = new ArrayList<>();
            List<PFPackage> packages = StoreManager.getInstance().packages;
            // A store not loaded yet leaves the list empty, so the collection opens with no packs.
            if (packages != null) {
                for (PFPackage pfPackage : packages)
                    if (pfPackage.isDiscounted())
                        promoted.add(pfPackage);
            }
            // The ids are taken after StoreManager.sortPackages, so the collection keeps the
            // store's sorted order, not the order the packages were loaded in.
            getIntent().putIntegerArrayListExtra("package-id-list", ViewFreePacksActivity.packageIds(StoreManager.sortPackages(promoted)));
            getIntent().putExtra("collectionName", getString(R.string.menu_promo_packs));
        }
        // Runs after the extras are in place, so anything the base onCreate reads from the intent
        // already sees them.
        super.onCreate(savedInstanceState);
    }
}
