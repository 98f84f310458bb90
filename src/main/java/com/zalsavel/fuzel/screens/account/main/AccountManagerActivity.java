package com.zalsavel.fuzel.screens.account.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.parse.ParseUser;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.olds.SignedInAccountFragment;
import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;

import unnamed.AccountManager;

/**
 * The account screen. Signed in, it shows SignedInAccountFragment (the profile and the downloaded
 * packs), which gets the caller's extras "sign-out-disabled", "sign-out-reason" and
 * "using-package-ids" as its arguments. Signed out, it asks for a sign-in with
 * BaseAccountActivity's dialogs and closes when the user declines. The result is 99 (reload the
 * store) when the account or its packages changed while it was open.
 */
public class AccountManagerActivity extends FZBaseAccountActivity {
    private static final String FRAGMENT_TAG = "SignedInAccountFragment";

    /**
     * Static so that the screens opened from here can raise it; reset when the screen is created.
     */
    private static boolean packagesChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        packagesChanged = false;
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.menu_account);
        refreshFragment();
    }

    /**
     * Packages were queued for download, or the account changed, so the caller reloads the store.
     */
    public static void markPackagesChanged() {
        packagesChanged = true;
    }

    @Override
    public void finish() {
        setResult(packagesChanged ? 99 : RESULT_OK);
        super.finish();
    }

    @Override
    public void onUserLoggedIn(ParseUser user) {
        markPackagesChanged();
        super.onUserLoggedIn(user);
    }

    /**
     * The screen needs an account, so signing out asks for a sign-in again.
     */
    @Override
    public void onUserLoggedOut(ParseUser user) {
        markPackagesChanged();
        super.onUserLoggedOut(user);
        showSignInDialog();
    }

    /**
     * Shows the signed-in account, or nothing while signed out.
     */
    @Override
    protected void refreshFragment() {
        Fragment fragment = findFragmentByTag(FRAGMENT_TAG);
        if (AccountManager.isLoggedIn()) {
            if (fragment == null) {
                fragment = new SignedInAccountFragment();
                fragment.setArguments(getIntent().getExtras());
                addFragment(fragment, FRAGMENT_TAG);
            }
        } else if (fragment != null) {
            removeFragment(fragment, false);
        }
    }
}
