/*
 * Wraps a Rebound spring that runs once from 0 to 1 and relays its activation, per-frame value and
 * rest to registered listeners. The static springSystem must be set before any animator or spring
 * is created, because both factories call it directly. When the spring comes to rest, it is
 * destroyed and dropped, so each animator plays only once.
 */
package unnamed;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SpringAnimator
{
    public static SpringSystem springSystem;

    /**
     * Only the constructor's listener is added here, and null is skipped.
     */
    List<SpringStateListener> listeners;

    /**
     * Set by start() and never reset, so start() takes effect only once.
     */
    public boolean running;

    public Spring spring;

    private SpringAnimator(final SpringStateListener springStateListener) {
        super();
        this.listeners = new ArrayList<SpringStateListener>();
        if (springStateListener != null) {
            this.listeners.add(springStateListener);
        }
        this.running = false;
        this.spring = SpringAnimator.springSystem.createSpring();
        this.spring.addListener(new SpringListener() {
            @Override
            public final void onSpringActivate(final Spring spring) {
                if (SpringAnimator.this.listeners != null) {
                    final Iterator<SpringStateListener> iterator = SpringAnimator.this.listeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onActivate();
                    }
                }
            }

            @Override
            public final void onSpringAtRest(final Spring spring) {
                final SpringAnimator springAnimator = SpringAnimator.this;
                // The spring is destroyed before listeners hear onRest. From then on, spring is
                // null and start() does nothing.
                springAnimator.spring.destroy();
                springAnimator.spring = null;
                if (SpringAnimator.this.listeners != null) {
                    final Iterator<SpringStateListener> iterator = SpringAnimator.this.listeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onRest();
                    }
                }
            }

            @Override
            public final void onSpringEndStateChange(final Spring spring) {
            }

            @Override
            public final void onSpringUpdate(final Spring spring) {
                if (SpringAnimator.this.listeners != null) {
                    final Iterator<SpringStateListener> iterator = SpringAnimator.this.listeners.iterator();
                    while (iterator.hasNext()) {
                        // getCurrentValue returns a double that is narrowed to float. After
                        // start() it moves from 0 toward 1.
                        iterator.next().onUpdate((float)spring.getCurrentValue());
                    }
                }
            }
        });
    }

    public static SpringAnimator createWithTension(final float n, final SpringStateListener springStateListener) {
        final SpringAnimator springAnimator = new SpringAnimator(springStateListener);
        // A new animator is never running, so the tension is always applied, with friction fixed
        // at 7.
        if (!springAnimator.running) {
            springAnimator.spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction((double)n, 7.0));
        }
        return springAnimator;
    }

    public static Spring newSpring() {
        final Spring spring = SpringAnimator.springSystem.createSpring();
        // A standalone spring with tension 90 and friction 7, not tied to any animator or
        // listener.
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(90.0, 7.0));
        return spring;
    }

    public final void start() {
        if (this.spring != null && !this.running) {
            this.running = true;
            // Starting at 0 with an end value of 1 sets the spring moving toward 1.
            this.spring.setCurrentValue(0.0);
            this.spring.setEndValue(1.0);
        }
    }

    public interface SpringStateListener
    {
        void onActivate();

        void onRest();

        void onUpdate(final float p0);
    }
}
