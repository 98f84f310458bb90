package unnamed;

/**
 * Called on every frame with the animator that runs.
 */
public interface AnimatorUpdateListenerCompat {
    void onAnimationUpdate(ValueAnimatorCompat animation);
}
