/*
 * Generated ButterKnife binder for PurchasePacksFragment. bind finds the recycler view and the
 * progress bar in the source view and assigns them to the fragment's fields; a missing view fails
 * with the field name.
 */
package com.zalsavel.fuzel.screens.challenge_template.purchase_packs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class PurchasePacksFragment$$ViewBinder<T extends com.zalsavel.fuzel.screens.challenge_template.purchase_packs.PurchasePacksFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  /**
   * Sets both fields to null so the fragment no longer holds the unbound views.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mProgressBar = null;
  }
}
