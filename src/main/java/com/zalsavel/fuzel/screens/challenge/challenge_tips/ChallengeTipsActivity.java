/*
 * Hosts one tips screen whose content fragment is chosen by the "tips-mode" int extra: 1 gives the
 * layer tips and any other value gives the how-to-win tips. On a fresh start the chosen fragment
 * is added under the tag "TipsContentFragment". After recreation the same tag is used to look the
 * fragment up again.
 */
package com.zalsavel.fuzel.screens.challenge.challenge_tips;

import android.content.Intent;
import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;

public class ChallengeTipsActivity extends BaseNABActivity {

    private BaseNABFragment contentFragment;
    private int tipsMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.ab_title_challenge_tips);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as 0, which selects the how-to-win tips.
            tipsMode = intent.getIntExtra("tips-mode", 0);
        }
        // Only a fresh start adds a fragment, because on recreation the fragment manager has
        // already restored it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // 1 shows the layer tips, anything else the how-to-win tips
            switch (tipsMode) {
                case 1:
                    contentFragment = ChallengeLayerTipsFragment.newInstance();
                    break;

                case 0:
                default:
                    contentFragment = ChallengeHowToWinFragment.newInstance();
                    break;
            }
            addFragment(contentFragment, "TipsContentFragment");
        } else {
            contentFragment = (BaseNABFragment) findFragmentByTag("TipsContentFragment");
        }
    }
}
