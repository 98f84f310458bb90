/*
 * Assigns the fragment's RecyclerView from the view with id recycler_view under the source,
 * failing if it is missing or of another type, and nulls the field on unbind.
 */
package com.zalsavel.fuzel.screens.challenge.past_challenge_browser;

import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class PastChallengeBrowserFragment$$ViewBinder<T extends PastChallengeBrowserFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
