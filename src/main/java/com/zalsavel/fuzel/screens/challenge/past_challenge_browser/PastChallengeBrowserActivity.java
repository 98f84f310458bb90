/*
 * Hosts the past-challenges list: onCreate sets up the action bar with zero elevation and its
 * title, then adds a PastChallengeBrowserFragment under a fixed tag.
 */
package com.zalsavel.fuzel.screens.challenge.past_challenge_browser;

import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;

public class PastChallengeBrowserActivity extends BaseNABActivity {

    PastChallengeBrowserFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        setToolbarElevation(0.0F);
        setTitle(R.string.ab_title_past_challenges);
        // Looking up the tag first reuses a fragment already present, so a repeated onCreate does
        // not add a second one.
        fragment = (PastChallengeBrowserFragment) findFragmentByTag("PastChallengeBrowserFragment");
        if (fragment == null) {
            fragment = PastChallengeBrowserFragment.newInstance();
            addFragment(fragment, "PastChallengeBrowserFragment");
        }
    }

    /**
     * Turns on the action bar's back button for this screen.
     */
    @Override
    protected final boolean hasBackButton() {
        return true;
    }
}
