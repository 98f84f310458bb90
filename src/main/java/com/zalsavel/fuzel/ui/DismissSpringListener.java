/*
 * Moves a view in a straight line from (startX, startY) by (deltaX, deltaY) and scales it from
 * startScale to endScale, driven by the progress value the spring reports. When the spring comes
 * to rest with a TrashTargetView target set, it hides that target and clears targetHovered. It
 * then re-enables the view, redraws the trash view and puts the view back at its start
 * translation.
 */
package com.zalsavel.fuzel.ui;

import android.view.View;

import unnamed.SpringAnimator;

final class DismissSpringListener implements SpringAnimator.SpringStateListener {
    final TrashTargetView trashView;
    final View view;
    final float startX;
    final float startY;
    final float startScale;
    final float endScale;
    final float deltaX;
    final float deltaY;

    DismissSpringListener(TrashTargetView trashView, View view, float startX, float startY, float startScale, float endScale, float deltaX, float deltaY) {
        this.trashView = trashView;
        this.view = view;
        this.startX = startX;
        this.startY = startY;
        this.startScale = startScale;
        this.endScale = endScale;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    @Override
    public final void onActivate() {
        // Hides the target preview drawn by TrashTargetView while this animation runs.
        trashView.targetHovered = true;
    }

    @Override
    public final void onRest() {
        if (trashView.target != null) {
            trashView.target.setVisibleState(false);
            trashView.targetHovered = false;
            view.setEnabled(true);
            trashView.invalidate();
            view.setTranslationX(startX);
            view.setTranslationY(startY);
        }
    }

    @Override
    public final void onUpdate(float progress) {
        // Linear blend of the two scales, for example startScale 1, endScale 0.2 and progress 0.5
        // give 1 + (0.2 - 1) * 0.5 = 0.6.
        float scale = startScale + (endScale - startScale) * progress;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(startX + deltaX * progress);
        view.setTranslationY(startY + deltaY * progress);
    }
}
