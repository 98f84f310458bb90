package unnamed;

import android.view.View;

/**
 * A value animator from 0 to 1 with listeners, its duration and its fraction.
 */
public interface ValueAnimatorCompat
{
    void start();

    void setTarget(View view);

    void addListener(AnimatorListenerCompat listener);

    void addUpdateListener(AnimatorUpdateListenerCompat listener);

    void setDuration(long duration);

    void cancel();

    float getAnimatedFraction();
}
