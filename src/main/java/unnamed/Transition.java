/*
 * Contract for one side of a view transition driven by ViewTransitionManager. The manager calls
 * prepare, start, finish, reverse, end and cancel on the source and target, and passes listeners
 * so that one side's animation can trigger the other side's next step.
 */
package unnamed;

import android.animation.Animator;

public interface Transition {
    void setTransitionPair(TransitionPair pair);

    void prepareTransition();

    void onTransitionStart(Transition targetTransition, Animator.AnimatorListener listener, Object... args);

    void onTransitionFinish(Transition sourceTransition, Animator.AnimatorListener listener, Object... args);

    void onTransitionReverse(Transition targetTransition, Object... args);

    void onTransitionEnd(Transition targetTransition, Animator.AnimatorListener listener, Object... args);

    void onTransitionCancel(Transition targetTransition, Animator.AnimatorListener listener, Object... args);
}
