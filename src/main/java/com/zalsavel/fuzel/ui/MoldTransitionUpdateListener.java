/*
 * Drives a MoldView from a ValueAnimator: each frame stores the animated Float as the view's
 * transition progress and, while the view is alive, switches its renderer to ANIM mode and
 * schedules a redraw on the next animation frame.
 */
package com.zalsavel.fuzel.ui;

import android.animation.ValueAnimator;

import unnamed.MoldRenderer;
import android.support.v4.view.ViewCompat;

public final class MoldTransitionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  final MoldView mold;

  public MoldTransitionUpdateListener(MoldView view) {
    this.mold = view;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator animation) {
    this.mold.animationProgress = (Float) animation.getAnimatedValue();
    MoldView view = this.mold;
    MoldRenderer.DrawMode mode = MoldRenderer.DrawMode.ANIM;
    if (view.alive) {
      if (view.renderer != null) {
        view.renderer.drawMode = mode;
      }
      ViewCompat.postInvalidateOnAnimation(view);
    }
  }
}
