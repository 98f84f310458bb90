/*
 * Hosts the purchase restore fragment under a fixed tag, adding it on first launch and finding the
 * restored instance by that tag after recreation; unlike the edit screen, home and back handling
 * are left to the base activity.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;

public class AccountRestoreDownloadsActivity extends BaseNABActivity {

    AccountRestoreDownloadsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setTitle(R.string.ab_title_account_restore);

        if (savedInstanceState == null) {
            fragment = AccountRestoreDownloadsFragment.newInstance();
            addFragment(fragment, "AccountRestoreDownloadsFragment");
        } else {
            fragment = (AccountRestoreDownloadsFragment) findFragmentByTag("AccountRestoreDownloadsFragment");
        }
    }
}
