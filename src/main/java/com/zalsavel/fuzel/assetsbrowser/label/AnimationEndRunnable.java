/*
 * Runs when the label animation ends: it re-enables back-key handling, swaps the moving snapshot
 * for the real label preview, resets the snapshot's offset, drops the bitmap-loaded listener and
 * moves focus to the text field.
 */
package com.zalsavel.fuzel.assetsbrowser.label;

import android.view.View;

final class AnimationEndRunnable implements Runnable {
    private final LabelTypingFragment fragment;

    AnimationEndRunnable(LabelTypingFragment frag) {
        fragment = frag;
    }

    @Override
    public void run() {
        fragment.setBackKeyPropagatable(true);
        fragment.mLabelView.setVisibility(View.VISIBLE);
        fragment.mAnimImageView.setVisibility(View.INVISIBLE);
        fragment.mAnimImageView.setTranslationY(0.0f);
        fragment.mLabelView.setFocusable(false);
        fragment.mLabelView.setOnBitmapLoadedListener(null);
        fragment.mAnimImageView.setFocusable(false);
        fragment.mEditText.requestFocus();
    }
}
