package unnamed;

/**
 * Hears that a ValueAnimatorCompat has ended or been cancelled.
 */
public interface AnimatorListenerCompat {
    
    void onAnimationEnd(ValueAnimatorCompat animation);

    void onAnimationCancel();

}
