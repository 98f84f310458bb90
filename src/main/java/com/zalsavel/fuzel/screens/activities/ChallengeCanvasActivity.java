/*
 * Challenge canvas screen. readIntentExtras adds the challenge id and the model collage to the
 * base extras, and createCanvasFragment passes all three to a challenge canvas fragment.
 */
package com.zalsavel.fuzel.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsavel.fuzel.screens.fragments.maincanvas.BaseCanvasFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.ChallengeCanvasFragment;

import unnamed.CollageTemplate;

public class ChallengeCanvasActivity extends BaseCanvasActivity {

    CollageTemplate modelFuzel;
    String challengeId;

    @Override
    protected final void readIntentExtras(Bundle savedInstanceState) {
        super.readIntentExtras(savedInstanceState);
        Intent i = getIntent();
        if (i != null) {
            challengeId = i.getStringExtra("challenge-id");
            modelFuzel = (CollageTemplate) i.getSerializableExtra("model-fuzel");
        }

        // This runs during onCreate, before the canvas fragment is built, so an intent with no or
        // an empty "challenge-id" stops the screen from starting.
        if (TextUtils.isEmpty(challengeId)) {
            throw new IllegalArgumentException("No challenge id is defined");
        }
    }

    @Override
    public final BaseCanvasFragment createCanvasFragment() {
        return ChallengeCanvasFragment.newInstance(challengeId, modelFuzel, fuzel);
    }

    @Override
    public final BaseCanvasFragment getCanvasFragment() {
        return canvasFragment;
    }

}
