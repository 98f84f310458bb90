package com.zalsavel.common.components;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for dialogs with a loading view
 */
public abstract class NABBaseDialog extends DialogFragment {

    public interface DialogListener {
        void onDialogEvent();
    }

    /**
     * Empty default so subclasses override only what they need.
     */
    public abstract static class DialogListenerAdapter implements DialogListener {
        public void onDialogEvent() {
        };
    }

    /** The listener. */
    protected DialogListener listener;

    /** The loading view. */
    NABLoadingView loadingView;

    /**
     * Show progress bar.
     *
     * @param resId the res id
     */
    public final void showLoading(int resId) {
        // Requires the dialog to exist already, since the loading view is added to the dialog's
        // own window.
        String progressTitle = getString(resId);
        // Created and added once; later calls only update and reshow the same view.
        if (loadingView == null) {
            loadingView = new NABLoadingView(getActivity());
            getDialog().addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        loadingView.setTitle(progressTitle);
        loadingView.setShowBackground(true);
        loadingView.setShowAds(false);
        loadingView.setDeterminate(false);
        loadingView.setVisibility(View.VISIBLE);
        // Keeps the loading view above content added after it was created.
        loadingView.bringToFront();
    }

    /**
     * Hide the progress bar.
     */
    public final void hideLoading() {
        // Hidden, not removed, so the next showLoading reuses it.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the listener.
     *
     * @param l the new listener
     */
    public final void setListener(DialogListener l) {
        listener = l;
    }

}
