/*
 * Hosts the restore-purchases screen: sets up the action bar and title, then shows a single
 * RestorePurchasesFragment.
 */
package com.zalsavel.fuzel.screens.account.restore_purchases;

import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;

public class RestorePurchasesActivity extends BaseNABActivity {

    RestorePurchasesFragment restoreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.restore_purchases);

        // Looking the fragment up by the same tag used in addFragment means a recreated activity
        // keeps it instead of stacking a second copy.
        restoreFragment = (RestorePurchasesFragment) findFragmentByTag("RestorePurchasesFragment");
        if (restoreFragment == null) {
            restoreFragment = RestorePurchasesFragment.newInstance();
            addFragment(restoreFragment, "RestorePurchasesFragment");
        }
    }
}
