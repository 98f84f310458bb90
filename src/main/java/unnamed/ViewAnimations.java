/*
 * Builds property animators for showing and hiding a view. fadeAnimator runs alpha between 0 and 1
 * and handles visibility and a hardware layer, while slideAnimator moves translationY between the
 * view's effective height and 0. slideIn and slideOut play the two together in one AnimatorSet.
 * Every animator uses Config.contextMenuAnimDuration, and the sets are returned unstarted for the
 * caller to start.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

public final class ViewAnimations
{
    /**
     * b chooses fade-in (alpha 0 to 1) or fade-out (1 to 0). b2 starts the animator at once
     * instead of leaving that to the caller.
     */
    public static Animator fadeAnimator(final View view, final boolean b, final Animator.AnimatorListener animatorListener, final boolean b2) {
        float n;
        if (b) {
            n = 0.0f;
        }
        else {
            n = 1.0f;
        }
        float n2;
        if (b) {
            n2 = 1.0f;
        }
        else {
            n2 = 0.0f;
        }
        final Animator animateProperty = animateProperty(view, "alpha", n, n2, Config.contextMenuAnimDuration, new Animator.AnimatorListener() {
            @Override
            public final void onAnimationCancel(final Animator animator) {
                if (animatorListener != null) {
                    animatorListener.onAnimationCancel(animator);
                }
            }

            @Override
            public final void onAnimationEnd(final Animator animator) {
                // Only a fade-out hides the view. Since a cancel is followed by onAnimationEnd, a
                // cancelled fade-out also ends INVISIBLE.
                if (!b) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (animatorListener != null) {
                    animatorListener.onAnimationEnd(animator);
                }
                // The layer goes back to none only after the caller's listener has run.
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public final void onAnimationRepeat(final Animator animator) {
                if (animatorListener != null) {
                    animatorListener.onAnimationRepeat(animator);
                }
            }

            @Override
            public final void onAnimationStart(final Animator animator) {
                view.setVisibility(View.VISIBLE);
                // VISIBLE must be set at start for a fade-in to be seen. The hardware layer lasts
                // until onAnimationEnd resets it to none.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                if (animatorListener != null) {
                    animatorListener.onAnimationStart(animator);
                }
            }
        });
        if (b2) {
            animateProperty.start();
        }
        return animateProperty;
    }

    /**
     * b true slides the view from its effective height to 0, and false slides it from 0 to that
     * height. For a 200 px view, that is 200 to 0 in, or 0 to 200 out.
     */
    private static Animator slideAnimator(final View view, final boolean b) {
        float n;
        if (b) {
            n = ViewUtils.getEffectiveHeight(view);
        }
        else {
            n = 0.0f;
        }
        float effectiveHeight;
        if (b) {
            effectiveHeight = 0.0f;
        }
        else {
            effectiveHeight = ViewUtils.getEffectiveHeight(view);
        }
        return animateProperty(view, "translationY", n, effectiveHeight, Config.contextMenuAnimDuration, null);
    }

    private static Animator animateProperty(final View view, final String s, final float n, final float n2, final int n3, final Animator.AnimatorListener animatorListener) {
        // The property is animated by name through ObjectAnimator, so the view must have a
        // matching setter, such as setAlpha for "alpha".
        final ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, s, new float[] { n, n2 });
        ofFloat.setDuration((long)n3);
        if (animatorListener != null) {
            ofFloat.addListener(animatorListener);
        }
        return ofFloat;
    }

    private static void applyInterpolator(final AnimatorSet set, final boolean b) {
        if (b) {
            // AnimatorSet passes its interpolator to every child animator, so slide and fade share
            // one curve.
            set.setInterpolator(new AccelerateInterpolator());
            return;
        }
        set.setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Pairs a slide in from below with a fade-in under an accelerate interpolator. For a 200 px
     * tall view, translationY goes from 200 to 0 while alpha goes from 0 to 1.
     */
    public static AnimatorSet slideIn(final View view, final Animator.AnimatorListener listener) {
        final ArrayList<Animator> list = new ArrayList<Animator>();
        list.add(slideAnimator(view, true));
        list.add(fadeAnimator(view, true, null, false));
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(list);
        // The caller's listener goes on the set, not on the children, so it sees the start and end
        // of both animations together.
        if (listener != null) {
            set.addListener(listener);
        }
        applyInterpolator(set, true);
        return set;
    }

    /**
     * Pairs a downward slide with a fade-out under a decelerate interpolator. The view ends
     * INVISIBLE through the fade animator's end handler.
     */
    public static AnimatorSet slideOut(final View view, final Animator.AnimatorListener listener) {
        final ArrayList<Animator> list = new ArrayList<Animator>();
        list.add(slideAnimator(view, false));
        list.add(fadeAnimator(view, false, null, false));
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(list);
        if (listener != null) {
            set.addListener(listener);
        }
        applyInterpolator(set, false);
        return set;
    }
}
