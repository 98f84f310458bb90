/*
 * Finds the progress bar, the pack collection and the placeholder by id in the downloaded-tab
 * layout and assigns them to the fragment's fields. unbind clears all three so no view outlives
 * the layout.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.zalsavel.common.components.NABPlaceholderView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.pack.PackCollectionView;

public class SignedInAccountTabDownloadedFragment$$ViewBinder<T extends SignedInAccountTabDownloadedFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup goes through findRequiredView, so a missing id fails at bind time with the
    // quoted field name instead of leaving a null field.
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.collectionView, "field 'mPackCollectionView'");
    target.mPackCollectionView = (PackCollectionView) finder.castView(view, R.id.collectionView, "field 'mPackCollectionView'");
    view = finder.findRequiredView(source, R.id.placeholder, "field 'mPlaceHolderView'");
    target.mPlaceHolderView = (NABPlaceholderView) finder.castView(view, R.id.placeholder, "field 'mPlaceHolderView'");
  }

  @Override public void unbind(T target) {
    target.mProgressBar = null;
    target.mPackCollectionView = null;
    target.mPlaceHolderView = null;
  }
}
