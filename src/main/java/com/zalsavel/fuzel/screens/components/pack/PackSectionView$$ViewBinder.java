/*
 * Connects PackSectionView's title text view and item container fields to the views with ids
 * section_text and tableLayout, in that order, failing when either id is absent; unbind sets both
 * fields back to null.
 */
package com.zalsavel.fuzel.screens.components.pack;

import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class PackSectionView$$ViewBinder<T extends PackSectionView> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.section_text, "field 'mSectionTextView'");
        target.mSectionTextView = finder.castView(view, R.id.section_text, "field 'mSectionTextView'");
        view = finder.findRequiredView(source, R.id.tableLayout, "field 'mTableLayout'");
        target.mTableLayout = finder.castView(view, R.id.tableLayout, "field 'mTableLayout'");
    }

    @Override public void unbind(T target) {
        target.mSectionTextView = null;
        target.mTableLayout = null;
    }
}
