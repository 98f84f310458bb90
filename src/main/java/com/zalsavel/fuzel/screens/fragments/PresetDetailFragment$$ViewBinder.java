/*
 * Binds the preset grid's RecyclerView from a root view by its resource id, casting it to the
 * field's type, and sets the field back to null on unbind.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class PresetDetailFragment$$ViewBinder<T extends PresetDetailFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
        target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    }

    @Override public void unbind(T target) {
        target.mRecyclerView = null;
    }
}
