/*
 * Records the source and target of a started transition together with its arguments. Both are held
 * weakly, so getFrom and getTo return null once their transition is collected; listener starts as
 * null.
 */
package unnamed;

import android.animation.Animator;

import java.lang.ref.WeakReference;

public final class TransitionPair {
    private WeakReference<Transition> fromRef;
    private WeakReference<Transition> toRef;
    public Animator.AnimatorListener listener;
    public Object[] args;

    public TransitionPair(final Transition from, final Transition to, final Object... args) {
        this.fromRef = new WeakReference<>(from);
        this.toRef = new WeakReference<>(to);
        this.listener = null;
        this.args = args;
    }

    public final Transition getFrom() {
        return fromRef != null ? fromRef.get() : null;
    }

    public final Transition getTo() {
        return toRef != null ? toRef.get() : null;
    }

}
