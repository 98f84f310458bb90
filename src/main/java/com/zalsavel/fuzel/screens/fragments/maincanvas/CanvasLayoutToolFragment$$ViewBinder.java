/*
 * Binds the views of a CanvasLayoutToolFragment's layout into its fields and attaches click
 * handlers for the margin, spacing and aspect-ratio buttons, then clears those fields again on
 * unbind. The framework calls bind once the layout is inflated, and the fragment's fields stay
 * null until then.
 */
package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

public class CanvasLayoutToolFragment$$ViewBinder<T extends CanvasLayoutToolFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {

        // findRequiredView throws when the id is absent from the layout, and the quoted text only
        // names the field in that error message.
        target.mGestureCombo = finder.castView(finder.findRequiredView(source, R.id.gesture_combo, "field 'mGestureCombo'"), R.id.gesture_combo, "field 'mGestureCombo'");

        target.mBtnAspectRatioTextView = finder.castView(finder.findRequiredView(source, R.id.btn_aspect_ratio_text, "field 'mBtnAspectRatioTextView'"), R.id.btn_aspect_ratio_text, "field 'mBtnAspectRatioTextView'");

        target.mBottomBar = finder.castView(finder.findRequiredView(source, R.id.bottom_bar, "field 'mBottomBar'"), R.id.bottom_bar, "field 'mBottomBar'");

        // The margin and spacing buttons are each looked up once, and the same view is used both
        // to fill the field and to receive the listener.
        View view;

        view = finder.findRequiredView(source, R.id.btn_margin,
                "field 'mBtnMargin' and method 'onMarginButtonClick'");

        target.mBtnMargin = finder.castView(view, R.id.btn_margin, "field 'mBtnMargin'");

        // The debouncing listener drops clicks that arrive in quick succession, so a double tap
        // runs onMarginButtonClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onMarginButtonClick();
            }
        });

        view = finder.findRequiredView(source, R.id.btn_spacing,
                "field 'mBtnSpacing' and method 'onSpacingButtonClick'");

        target.mBtnSpacing = finder.castView(view, R.id.btn_spacing, "field 'mBtnSpacing'");

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onSpacingButtonClick();
            }
        });

        // The aspect-ratio button gets a handler but no field, which is why unbind has nothing to
        // clear for it.
        view = finder.findRequiredView(source, R.id.btn_aspect_ratio,
                "method 'onAspectRationButtonClick'");

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onAspectRationButtonClick();
            }
        });


    }

    /**
     * Only the five bound fields are nulled, and the listeners set in bind are left on their
     * views.
     */
    @Override
    public void unbind(T target) {

        target.mGestureCombo = null;

        target.mBtnAspectRatioTextView = null;

        target.mBottomBar = null;

        target.mBtnMargin = null;

        target.mBtnSpacing = null;
    }
}
