/*
 * Keeps an activity's system UI hidden. Each message handled while the activity exists and is not
 * finishing calls hideSystemUi and queues another message three seconds later, so the loop stops
 * on its own once the activity is gone or finishing.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.zalsavel.common.base.BaseNABActivity;

import java.lang.ref.WeakReference;

public final class ActivityRefreshHandler extends Handler {

    /**
     * Weak, so queued messages never keep the activity alive.
     */
    WeakReference<BaseNABActivity> activityRef;

    public ActivityRefreshHandler(final BaseNABActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        BaseNABActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null && !activity.isFinishing()) {
            super.handleMessage(msg);
            activity.hideSystemUi();
            sendEmptyMessageDelayed(0, 3000l);
        }
    }
}
