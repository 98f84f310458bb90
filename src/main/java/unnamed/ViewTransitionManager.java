/*
 * Coordinates transitions between a source and a target Transition through one lazily created
 * instance. startTransition records the pair by target, prepares the target and starts the source;
 * when the source's animation ends or is cancelled, the target's end step runs. reverseTransition
 * uses the recorded pair to reverse the source and animate back, or just finishes the target when
 * no pair exists.
 */
package unnamed;

import android.animation.Animator;

import java.util.Map;
import java.util.WeakHashMap;

public final class ViewTransitionManager {
    private static volatile ViewTransitionManager instance;
    private static final Object lock = new Object();

    /**
     * Keyed weakly by target, so an entry disappears once its target is collected.
     */
    public Map<Transition, TransitionPair> pendingTransitions;

    public static ViewTransitionManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ViewTransitionManager();
                }
            }
        }
        return instance;
    }

    private ViewTransitionManager() {
        this.pendingTransitions = new WeakHashMap<>();
    }

    public final void animateTransition(final Transition source, final Transition target, final Animator.AnimatorListener listener, final Object... args) {
        // The wrapper forwards start and repeat to the caller's listener; on end or cancel it
        // instead passes that listener to the source's cancel step.
        target.onTransitionFinish(source, new DelegatingAnimatorListener(listener) {

            @Override
            public void onAnimationEnd(Animator animation) {
                source.onTransitionCancel(target, listener, args);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                source.onTransitionCancel(target, listener, args);
            }
        }, args);
        // The entry is removed as soon as the finish step starts, not when its animation ends.
        this.pendingTransitions.remove(target);
    }


    public final void startTransition(final Transition source, final Transition target, final Object... args) {
        pendingTransitions.put(target, new TransitionPair(source, target, args));
        target.prepareTransition();
        // There is no delegate: only end and cancel matter here, and both run the target's end
        // step.
        source.onTransitionStart(target, new DelegatingAnimatorListener(null) {

            @Override
            public void onAnimationEnd(Animator animation) {
                target.onTransitionEnd(source, null, args);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                target.onTransitionEnd(source, null, args);
            }
        }, args);
    }

    public final void reverseTransition(final Transition target, final Object... args) {
        final TransitionPair pair = pendingTransitions.get(target);
        if (pair != null) {
            final Transition source = pair.getFrom();
            source.onTransitionReverse(target, args);
            animateTransition(source, target, null, args);
        } else {
            // Without a recorded pair, the target finishes with no source and no listener.
            target.onTransitionFinish(null, null, args);
        }
        pendingTransitions.remove(target);
    }
}
