/*
 * Binds the three view fields of a MyCollageListView to views found by resource id in the given
 * source, and clears them again. bind runs after the layout is inflated; findRequiredView fails
 * when an id is missing, and castView converts the found view to the field's declared type.
 */
package com.zalsavel.fuzel.screens.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class MyCollageListView$$ViewBinder<T extends MyCollageListView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.list, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.main_container, "field 'mMainContainer'");
    target.mMainContainer = view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  /**
   * Nulls each bound field so the target no longer holds the views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mMainContainer = null;
    target.mProgressBar = null;
  }
}
