/*
 * Shows a single past challenge: onCreate sets up the action bar and title, reads the
 * "challenge-id" extra and passes it to a PastChallengeDetailFragment added under a fixed tag.
 */
package com.zalsavel.fuzel.screens.challenge.past_challenge_browser;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;

public class PastChallengeDetailActivity extends BaseNABActivity {

    String challengeId;
    PastChallengeDetailFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        setToolbarElevation(0.0F);
        setTitle(R.string.ab_title_challenge);

        challengeId = getIntent().getStringExtra("challenge-id");
        // TextUtils.isEmpty covers both a missing and an empty extra; either stops creation with
        // an exception before any fragment is made.
        if (TextUtils.isEmpty(challengeId)) {
            throw new IllegalArgumentException("Challenge ID is null");
        }

        // Reuses a fragment already present under the tag instead of adding another; a new one is
        // built only with the id read above.
        fragment = (PastChallengeDetailFragment) findFragmentByTag("PastChallengeDetailFragment");
        if (fragment == null) {
            fragment = PastChallengeDetailFragment.newInstance(challengeId);
            addFragment(fragment, "PastChallengeDetailFragment");
        }
    }

    @Override
    protected final boolean hasBackButton() {
        return true;
    }
}
