/*
 * Keeps a view shifted by topOffset and leftOffset from the position its last layout gave it,
 * reapplying the shift after each layout. On API 22 it moves the view with translation instead of
 * changing its bounds.
 */
package unnamed;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Helper for offsetting a view from the position it was given by its last layout.
 */
public final class ViewOffsetHelper {
    private final View view;
    private int layoutTop;
    private int layoutLeft;
    public int topOffset;
    public int leftOffset;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    /**
     * Must run after each layout of the view, because layout puts the view back at its unshifted
     * position. That new position becomes the base for applyOffsets.
     */
    public final void onViewLayout() {
        // Now grab the intended top
        this.layoutTop = this.view.getTop();
        this.layoutLeft = this.view.getLeft();

        // And offset it as needed
        this.applyOffsets();
    }

    public final void applyOffsets() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            ViewCompat.setTranslationY(this.view, (float) this.topOffset);
            ViewCompat.setTranslationX(this.view, (float) this.leftOffset);
        } else {
            // Applies only the difference from the current shift. With layoutTop 100, a current
            // top of 110 and topOffset 25, the view moves by 25 - 10 = 15 to top 125.
            ViewCompat.offsetTopAndBottom(this.view, this.topOffset - (this.view.getTop() - this.layoutTop));
            ViewCompat.offsetLeftAndRight(this.view, this.leftOffset - (this.view.getLeft() - this.layoutLeft));
        }
    }

    /**
     * Returns true only when the offset changed and was applied.
     */
    public final boolean setTopAndBottomOffset(int offset) {
        if (this.topOffset != offset) {
            this.topOffset = offset;
            this.applyOffsets();
            return true;
        } else {
            return false;
        }
    }
}
