/*
 * Forwards onComplete to next once n calls have arrived, counting down atomically.
 */
package unnamed;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public final class CountdownListener implements ViewCallback
{
    private ViewCallback next;

    private AtomicInteger remaining;

    public CountdownListener(final ViewCallback next, final int n) {
        super();
        this.next = next;
        this.remaining = new AtomicInteger(n);
    }

    @Override
    public final void onComplete(final View view) {
        // Every call at or past zero forwards. With n = 2, the second and third calls both reach
        // next, and with n = 0 the first call does.
        if (this.remaining.decrementAndGet() <= 0 && this.next != null) {
            this.next.onComplete(view);
        }
    }
}
