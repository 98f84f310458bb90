/*
 * Hosts the downloads edit fragment and routes the toolbar home button and the back key through
 * it, so that an active selection is cleared before the screen closes. The fragment is created and
 * tagged on first launch and looked up by the same tag after recreation, which keeps the fragment
 * field pointing at the live instance.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;

public class AccountEditDownloadsActivity extends BaseNABActivity {

    /**
     * Both key handlers reach into this fragment directly to read and reset its selection count
     * and collection view; it stays null if the tagged lookup finds nothing.
     */
    AccountEditDownloadsFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setTitle(R.string.ab_title_edit);

        // A non-null bundle means the framework restores the fragment itself, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            fragment = AccountEditDownloadsFragment.newInstance();
            addFragment(fragment, "AccountEditDownloadsFragment");
        } else {
            fragment = (AccountEditDownloadsFragment) findFragmentByTag("AccountEditDownloadsFragment");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (fragment != null) {
                    // leave selection mode first, otherwise close the screen
                    if (fragment.selectedCount > 0 && fragment.mPackCollectionView != null) {
                        fragment.mPackCollectionView.resetSelection();
                        // Called before the count is zeroed so the fragment sees a nonzero old
                        // count, swaps the clear icon back to the back arrow and restores the
                        // title.
                        fragment.updateActionBar(fragment.selectedCount, 0);
                        fragment.selectedCount = 0;
                    } else {
                        fragment.getActivity().finish();
                    }
                } else finish();
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }

    @Override
    public void onBackPressed() {
        boolean handle = false;
        if (fragment != null) {
            // Same reset as the home button: with three packs selected, the first back press only
            // clears them and a second press closes the screen.
            if (fragment.selectedCount > 0 && fragment.mPackCollectionView != null) {
                fragment.mPackCollectionView.resetSelection();
                fragment.updateActionBar(fragment.selectedCount, 0);
                fragment.selectedCount = 0;
                handle = true;
            }
            if (!handle) {
                super.onBackPressed();
            }
        }
    }
}
