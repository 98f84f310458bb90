/*
 * Inflates the fixed how-to-win layout for the tips screen. The page holds no state and has no
 * logic of its own.
 */
package com.zalsavel.fuzel.screens.challenge.challenge_tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;

/**
 * Tips page (mode 0 of ChallengeTipsActivity): how a challenge is won.
 */
public class ChallengeHowToWinFragment extends BaseNABFragment {

    /**
     * No arguments are needed, so the factory only constructs the fragment.
     */
    public static ChallengeHowToWinFragment newInstance() {
        return new ChallengeHowToWinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager adds it to the container.
        return inflater.inflate(R.layout.frag_challenge_how_to_win, container, false);
    }
}
