/*
 * Animator listener that acts only when a mold transition ends: it clears the view's releasing
 * flag and requests a NORMAL-mode render. Start, cancel and repeat callbacks do nothing.
 */
package com.zalsavel.fuzel.ui;

import android.animation.Animator;

import unnamed.MoldRenderer;

public final class MoldTransitionEndListener implements Animator.AnimatorListener {
  final MoldView mold;

  public MoldTransitionEndListener(MoldView view) {
    this.mold = view;
  }

  @Override
  public final void onAnimationStart(Animator animation) {
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    // Clearing releasing lets the next onDraw commit the transition.
    this.mold.releasing = false;
    this.mold.requestRender(MoldRenderer.DrawMode.NORMAL);
  }

  @Override
  public final void onAnimationCancel(Animator animation) {
  }

  @Override
  public final void onAnimationRepeat(Animator animation) {
  }
}
