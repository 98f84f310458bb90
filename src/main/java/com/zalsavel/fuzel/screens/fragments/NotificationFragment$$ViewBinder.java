/*
 * Binds the notification screen's list view and empty placeholder from a root view by resource id,
 * and sets both fields back to null on unbind.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class NotificationFragment$$ViewBinder<T extends NotificationFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
        target.mListView = finder.castView(view, R.id.list_view, "field 'mListView'");
        // The placeholder is stored as a plain View, so unlike the list it is not cast.
        view = finder.findRequiredView(source, R.id.empty_placeholder, "field 'mEmptyPlaceHolder'");
        target.mEmptyPlaceHolder = view;
    }

    @Override public void unbind(T target) {
        target.mListView = null;
        target.mEmptyPlaceHolder = null;
    }
}
