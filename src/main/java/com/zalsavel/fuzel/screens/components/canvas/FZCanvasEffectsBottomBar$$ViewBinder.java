/*
 * Connects FZCanvasEffectsBottomBar's filter picker field to the view with id filter_picker in the
 * inflated layout, and clears that field again on unbind.
 */
package com.zalsavel.fuzel.screens.components.canvas;

import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class FZCanvasEffectsBottomBar$$ViewBinder<T extends FZCanvasEffectsBottomBar> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        // Fails when the id is missing from the layout; the quoted field name is used in that
        // error.
        view = finder.findRequiredView(source, R.id.filter_picker, "field 'mFilterPicker'");
        target.mFilterPicker = finder.castView(view, R.id.filter_picker, "field 'mFilterPicker'");
    }

    @Override public void unbind(T target) {
        target.mFilterPicker = null;
    }
}
