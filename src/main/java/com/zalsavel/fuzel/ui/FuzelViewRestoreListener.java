/*
 * Restores a FuzelView through a spring animation, moving it from a given scale and translation
 * back to scale 1 and zero translation. Each update applies the interpolated values to the view.
 * Activate, update and rest callbacks are forwarded to an optional wrapped listener.
 */
package com.zalsavel.fuzel.ui;

import unnamed.SpringAnimator;

public final class FuzelViewRestoreListener implements SpringAnimator.SpringStateListener
{
    final FuzelView view;

    final SpringAnimator.SpringStateListener listener;

    final float startScale;
    final float endScale;


    final float startTranslationX;
    final float endTranslationX;


    final float startTranslationY;
    final float endTranslationY;

    public FuzelViewRestoreListener(FuzelView view, SpringAnimator.SpringStateListener listener, float scale, float translationX, float translationY)
    {
        this.view = view;
        this.listener = listener;

        this.startScale = scale;
        this.endScale = 1f;

        this.startTranslationX = translationX;
        this.endTranslationX = 0f;

        this.startTranslationY = translationY;
        this.endTranslationY = 0f;
    }

    @Override
    public final void onActivate()
    {
        if(this.listener != null)
        {
            listener.onActivate();
        }
    }

    @Override
    public final void onUpdate(final float value)
    {

        // Linear interpolation start + (end - start) * value, where value 0 gives the start and
        // value 1 gives the rest position. Example: start scale 2 at value 0.25 gives 2 + (1 - 2)
        // * 0.25 = 1.75. A value outside 0..1 extrapolates past the ends, and X and Y scale share
        // one factor.
        this.view.setScaleX(this.startScale + (this.endScale - this.startScale) * value);
        this.view.setScaleY(this.startScale + (this.endScale - this.startScale) * value);

        this.view.setTranslationX(this.startTranslationX + (this.endTranslationX - this.startTranslationX) * value);
        this.view.setTranslationY(this.startTranslationY + (this.endTranslationY - this.startTranslationY) * value);

        // The wrapped listener is told after the view has moved, so it sees the new state.
        if(this.listener != null)
        {
            listener.onUpdate(value);
        }

    }

    @Override
    public final void onRest()
    {
        if(this.listener != null)
        {
            listener.onRest();
        }
    }
}
