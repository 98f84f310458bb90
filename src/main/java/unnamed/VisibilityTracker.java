package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import android.support.annotation.VisibleForTesting;
import com.mopub.common.logging.MoPubLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A class that allows you to track whether a {@link View} is <i>visible enough</i> to consider it
 * actually visible to the user. A check is scheduled 100ms after a draw of the activity's view
 * hierarchy, and its results are passed to the listener.
 */
public final class VisibilityTracker {

    /**
     * sequence holds the counter value of the last track call for this view and drives eviction.
     */
    static final class TrackedViewInfo {
        View viewParent;
        int visiblePercent;
        int minVisiblePercent;
        long sequence;
    }

    /**
     * The class responsible for determining if a {@link View} is <i>visible enough</i>.
     */
    public static final class VisibilityChecker {

        // a temporary rectangle to use so we don't have to allocate a new one every time we try
        // to determine if a view is visible
        private final Rect visibleRect = new Rect();

        /**
         * False for a null or non-VISIBLE view, and when the parent is detached from any parent.
         */
        public final boolean isVisible(View viewParent, View view, int minPercentViewed) {
            if (view == null || view.getVisibility() != View.VISIBLE ||
                    viewParent.getParent() == null) {
                return false;
            }

            // if the view is not at least partially within the bounds of the
            // parent view then the view is not visible
            if (!view.getGlobalVisibleRect(this.visibleRect)) {
                return false;
            }

            // Areas are computed as long so large views cannot overflow int multiplication.
            final long visibleViewArea = (long) this.visibleRect.height() * this.visibleRect.width();
            final long totalViewArea = (long) view.getHeight() * view.getWidth();

            // Cross-multiplying keeps the test in integers, and a zero-size view is never visible.
            // Example: 3000 of 5000 pixels gives 300000 >= 250000 at 50%.
            return totalViewArea > 0 && (visibleViewArea * 100) >= (totalViewArea * minPercentViewed);
        }
    }

    /**
     * Interface used for receiving the views found visible and invisible by each check.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews);
    }

    private final VisibilityCheckRunnable visibilityRunnable;
    final Map<View, TrackedViewInfo> trackedViews;
    private final Handler handler;

    public VisibilityListener listener;

    boolean scheduled;

    @VisibleForTesting
    final WeakReference<View> rootViewRef;

    private final ArrayList<View> pendingRemovals;
    private long sequenceCounter = 0;
    final VisibilityChecker visibilityChecker;

    @VisibleForTesting
    ViewTreeObserver.OnPreDrawListener preDrawListener;

    /**
     * Constructs a new visibility tracker.
     *
     * @param activity The activity to be tracked
     */
    public VisibilityTracker(Activity activity) {
        // WeakHashMap keys are weak, so views the app drops stop being tracked without
        // untrackView.
        this(activity, new WeakHashMap<View, TrackedViewInfo>(10), new VisibilityChecker(),
                new Handler());
    }

    /**
     * @param activity        The activity to be tracked
     * @param trackedViews    The map that stores the backing map of views to be tracked
     * @param visibilityChecker   Used to determine the visibility of views in the view hierarchy
     * @param handler         A handler for scheduling items on the UI thread
     */
    @VisibleForTesting
    private VisibilityTracker(Activity activity, Map<View, TrackedViewInfo> trackedViews,
                              VisibilityChecker visibilityChecker, Handler handler) {
        this.trackedViews = trackedViews;
        this.visibilityChecker = visibilityChecker;
        this.handler = handler;

        this.visibilityRunnable = new VisibilityCheckRunnable();
        this.pendingRemovals = new ArrayList<>(50);

        // Find the root decor view
        View rootView = activity.getWindow().getDecorView();
        rootViewRef = new WeakReference<>(rootView);

        // listen for pre-draw notifications to schedule a visibility check
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // With no pre-draw listener, checks run only when trackView schedules one.
        if (!viewTreeObserver.isAlive()) {
            MoPubLog.w("Visibility Tracker was unable to track views because the root" +
                    " view tree observer was not alive");
            return;
        }

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public final boolean onPreDraw() {
                scheduleVisibilityCheck();
                // Returning true lets the draw proceed.
                return true;
            }
        };
        viewTreeObserver.addOnPreDrawListener(preDrawListener);
    }

    public final void trackView(View view, int minPercentageViewed) {
        // Both thresholds are equal, so each check reports the view in exactly one list.
        this.trackViewWithParent(view, view, minPercentageViewed, minPercentageViewed);
    }

    public final void trackViewWithParent(View viewParent, View view, int visibilityPercent,
                                          int onLessThanMinPercent) {
        TrackedViewInfo savedInfo = this.trackedViews.get(view);

        // Only a new view triggers a check; tracking a known view again just updates its
        // thresholds and sequence.
        if (savedInfo == null) {
            savedInfo = new TrackedViewInfo();
            this.trackedViews.put(view, savedInfo);
            this.scheduleVisibilityCheck();
        }

        // Views between the lower and the higher threshold appear in neither list. Example:
        // thresholds 50 and 10, 30% visible reports nothing.
        final int minVisiblePercent = Math.min(onLessThanMinPercent, visibilityPercent);
        // A view that is its own parent is stored as null so the value never holds its weak key.
        savedInfo.viewParent = viewParent == view ? null : viewParent;
        savedInfo.visiblePercent = visibilityPercent;
        savedInfo.minVisiblePercent = minVisiblePercent;
        savedInfo.sequence = this.sequenceCounter;

        this.sequenceCounter++;

        // every 50 calls, stop tracking views that have not been tracked again within the last 50
        if (this.sequenceCounter % 50L == 0L) {
            final long oldestAllowed = this.sequenceCounter - 50L;

            for (Map.Entry<View, TrackedViewInfo> entry : this.trackedViews.entrySet()) {
                if (entry.getValue().sequence < oldestAllowed) {
                    this.pendingRemovals.add(entry.getKey());
                }
            }

            for (View pendingView : this.pendingRemovals) {
                this.untrackView(pendingView);
            }

            this.pendingRemovals.clear();
        }
    }

    /**
     * Remove tracking for a <code>View</code>, if present.  This will return and perform no
     * operations if the view wasn't already being tracked.  This should be called when you are no
     * longer interested in receiving callbacks for a view. Make sure to call {@link #destroy()}
     * when you no longer want to use this instance.
     *
     * @param view The <code>View</code> to be removed from tracking
     */
    public final void untrackView(View view) {
        this.trackedViews.remove(view);
    }

    /**
     * Clears all tracked views and cancels a pending visibility check. Does not remove the
     * pre-draw listener.
     */
    public final void clear() {
        this.trackedViews.clear();
        this.handler.removeMessages(0);
        // Resetting the flag lets the next draw or track call schedule a fresh check.
        this.scheduled = false;
    }

    /**
     * Destroys this instance, releasing all resources.
     * You must call this method when you do not expect to use this instance again.
     */
    public final void destroy() {
        this.clear();

        View rootView = this.rootViewRef.get();
        if (rootView != null && this.preDrawListener != null) {
            ViewTreeObserver tree = rootView.getViewTreeObserver();
            if (tree.isAlive()) {
                tree.removeOnPreDrawListener(this.preDrawListener);
            }
            // Nulled even if the tree is no longer alive, so a second destroy does nothing to the
            // tree.
            this.preDrawListener = null;
        }

        this.listener = null;
    }

    /**
     * Schedules a visibility check if one is not already scheduled.
     */
    final void scheduleVisibilityCheck() {
        // The flag merges all draws within the 100ms window into one check.
        if (!this.scheduled) {
            this.scheduled = true;
            this.handler.postDelayed(this.visibilityRunnable, 100L);
        }
    }

    final class VisibilityCheckRunnable implements Runnable {

        /**
         * The same lists are passed to the listener and cleared after it returns; a listener that
         * keeps them must copy them.
         */
        private final ArrayList<View> hiddenViews = new ArrayList<>();
        private final ArrayList<View> fullyVisibleViews = new ArrayList<>();

        @Override
        public final void run() {
            // Reset first so a draw during this check can schedule the next one.
            VisibilityTracker.this.scheduled = false;

            for (final Map.Entry<View, TrackedViewInfo> entry : trackedViews.entrySet()) {
                final View view = entry.getKey();
                final int minPercent = entry.getValue().visiblePercent;
                final int minPercentLessThan = entry.getValue().minVisiblePercent;
                final View parentView = entry.getValue().viewParent != null
                        ? entry.getValue().viewParent : view;

                // if the view is visible at the minPercent, add it to the visibile list
                if (visibilityChecker.isVisible(parentView, view, minPercent)) {
                    this.fullyVisibleViews.add(view);
                } else  // otherwise if it's not visible to the min percentage either,
                    // then add it to the invisible list
                    if (!visibilityChecker.isVisible(parentView, view, minPercentLessThan)) {
                        this.hiddenViews.add(view);
                    }
            }

            if (listener != null) {
                listener.onVisibilityChanged(this.fullyVisibleViews, this.hiddenViews);
            }

            // reset the lists
            this.fullyVisibleViews.clear();
            this.hiddenViews.clear();
        }
    }
}
