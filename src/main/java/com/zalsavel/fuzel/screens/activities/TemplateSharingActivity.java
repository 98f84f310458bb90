/*
 * Opens the template sharing fragment for the template and challenge id passed in the intent, and
 * forwards every activity result to a ShareController created with this activity, which is dropped
 * on destroy.
 */
package com.zalsavel.fuzel.screens.activities;

import android.content.Intent;
import android.os.Bundle;

import com.zalsavel.common.base.BaseFacebookActivity;
import com.zalsavel.fuzel.screens.fragments.TemplateSharingFragment;

import unnamed.CollageTemplate;
import unnamed.ShareController;

public class TemplateSharingActivity extends BaseFacebookActivity {
    /**
     * Read from the "edited-fuzel" and "challenge-id" extras; both stay null when the extras are
     * absent.
     */
    public CollageTemplate editedFuzel;
    public String challengeId;
    public ShareController shareHelper;

    private TemplateSharingFragment sharingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            editedFuzel = (CollageTemplate) intent.getSerializableExtra("edited-fuzel");
            challengeId = intent.getStringExtra("challenge-id");
        }

        shareHelper = new ShareController(this);

        // A recreation looks the fragment up by tag rather than adding another; only new fragments
        // receive the challenge id here.
        if (savedInstanceState == null) {
            sharingFragment = TemplateSharingFragment.newInstance(challengeId);
            addFragment(sharingFragment, "my-collage-list");
        } else {
            sharingFragment = (TemplateSharingFragment) findFragmentByTag("my-collage-list");
        }

        // Assigned on both paths, since a restored fragment is a new instance without it.
        sharingFragment.collage = editedFuzel;
    }

    @Override
    protected final boolean isToolbarVisible() {
        return true;
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        shareHelper = null;
        super.onDestroy();
    }
}
