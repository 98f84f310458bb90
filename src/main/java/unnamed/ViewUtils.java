/*
 * Static helpers for views: an effective height that works before layout, a once-per-id rate
 * limit, a deferred size callback, and a one-time reflective lookup of hidden View display-list
 * members.
 */
package unnamed;

import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Defines methods to help interact with views
 */
public final class ViewUtils
{
    private static Field recreateField;

    private static boolean initialized;

    private static Method displayListMethod;

    private static boolean displayListAvailable;

    private static SparseArray<Long> lastTimes;

    static {
        ViewUtils.lastTimes = new SparseArray<Long>();
    }

    public static float getEffectiveHeight(final View view) {
        float height;
        // A view that has not yet been laid out reports 0, so the declared layout height is used
        // instead. That value is returned as is, so MATCH_PARENT or WRAP_CONTENT come back as
        // their negative constants.
        if ((height = (float)view.getHeight()) == 0.0f) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null) {
                height = (float)layoutParams.height;
            }
        }
        return height;
    }

    public static void initReflection() {
        // initialized is set even when a lookup fails, so reflection is attempted only once.
        // displayListAvailable becomes true only when both members were found.
        if (!ViewUtils.initialized) {
            try {
                (ViewUtils.recreateField = View.class.getDeclaredField("mRecreateDisplayList")).setAccessible(true);
                (ViewUtils.displayListMethod = View.class.getDeclaredMethod("getDisplayList", new Class[0])).setAccessible(true);
                ViewUtils.displayListAvailable = true;
            }
            catch (NoSuchFieldException ex) {}
            catch (NoSuchMethodException ex2) {}
            ViewUtils.initialized = true;
        }
    }

    /**
     * Returns true at most once per second for the given id.
     */
    public static boolean shouldRun(final int n) {
        // Ids never seen count as last run at time 0, and elapsedRealtime counts from boot. A run
        // at 5000 ms stores 5000, then 5800 returns false and 6001 returns true, while exactly
        // 1000 ms later would return false.
        final long last = ViewUtils.lastTimes.get(n, 0L);
        final long n2 = SystemClock.elapsedRealtime();
        final boolean b = n2 - last > 1000L;
        if (b) {
            ViewUtils.lastTimes.put(n, n2);
        }
        return b;
    }

    public static void whenSized(final View view, final OnSizeListener onSizeListener) {
        // If the view is already sized, the listener runs synchronously and no observer is added.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            onSizeListener.onSize(view.getWidth(), view.getHeight());
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // Layout passes that leave a zero dimension are skipped. The first pass with both
                // dimensions positive removes this listener, using the older removal method before
                // API 16, and reports the size once.
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    onSizeListener.onSize(view.getWidth(), view.getHeight());
                }
            }
        });
    }

    public interface OnSizeListener
    {
        void onSize(final int p0, final int p1);
    }
}
