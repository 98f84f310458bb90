package com.zalsavel.fuzel.screens.challenge_template.purchase_packs;

import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;

/**
 * Hosts PurchasePacksFragment for the pack ids in the extra "packs": the packs a challenge
 * collage uses, to buy one by one or all at once.
 */
public class PurchasePacksActivity extends BaseNABActivity {

    PurchasePacksFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.ab_title_purchase_packs);

        // After recreation the framework restores the fragment under this tag.
        fragment = (PurchasePacksFragment) findFragmentByTag("PurchasePacksFragment");
        if (fragment == null) {
            fragment = PurchasePacksFragment.newInstance(getIntent().getIntegerArrayListExtra("packs"));
            addFragment(fragment, "PurchasePacksFragment");
        }
    }
}
