/*
 * Adapts SpringAnimator's listener to one view that is held weakly. The view is shown on a
 * hardware layer while its spring moves and returned to no layer at rest, and a collected view is
 * skipped.
 */
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

public final class ViewSpringListener implements SpringAnimator.SpringStateListener
{
    private WeakReference<View> viewRef;

    public ViewSpringListener(final View view) {
        this.viewRef = new WeakReference<View>(view);
    }

    private View getView() {
        View view;
        if (this.viewRef != null) {
            view = this.viewRef.get();
        }
        else {
            view = null;
        }
        return view;
    }

    @Override
    public final void onActivate() {
        final View view = this.getView();
        if (view != null) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRest() {
        final View view = this.getView();
        if (view != null) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @Override
    public final void onUpdate(final float n) {
    }
}
