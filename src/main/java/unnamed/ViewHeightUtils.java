/*
 * Reports a view's height once both of its dimensions are positive. The callback runs at once when
 * the view is already laid out, and otherwise on the first global layout pass that gives it a
 * size.
 */
package unnamed;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewHeightUtils {

    private static SparseArray<Long> timestamps = new SparseArray<Long>();

    public interface HeightCallback {
        public void onHeightMeasured(int height);
    }

    public static void whenHeightKnown(final View view, final HeightCallback callback) {
        // Width must also be positive, so a view with a known height but zero width still waits.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            int width = view.getWidth();
            callback.onHeightMeasured(view.getHeight());
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() > 0 && view.getHeight() > 0) {
                        // The listener removes itself before the callback, so the callback runs
                        // once. Only Jelly Bean and later have removeOnGlobalLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        int width = view.getWidth();
                        callback.onHeightMeasured(view.getHeight());
                    }
                }
            });
        }
    }
}
