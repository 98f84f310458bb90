/*
 * Connects FZCanvasMainBottomBar's recycler view field to the view with id recycler_view, failing
 * when that id is absent, and sets the field back to null on unbind.
 */
package com.zalsavel.fuzel.screens.components.canvas;

import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class FZCanvasMainBottomBar$$ViewBinder<T extends FZCanvasMainBottomBar> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
        target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    }

    @Override public void unbind(T target) {
        target.mRecyclerView = null;
    }
}
