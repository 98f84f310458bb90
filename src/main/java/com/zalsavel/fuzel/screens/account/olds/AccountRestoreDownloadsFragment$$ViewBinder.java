/*
 * Binds the progress bar, pack collection view and placeholder of the restore fragment from its
 * inflated layout by resource id and nulls them on unbind. Because findRequiredView is used, each
 * of these ids has to be present in the layout.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.pack.PackCollectionView;

public class AccountRestoreDownloadsFragment$$ViewBinder<T extends AccountRestoreDownloadsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.collectionView, "field 'mPackCollectionView'");
    target.mPackCollectionView = (PackCollectionView) finder.castView(view, R.id.collectionView, "field 'mPackCollectionView'");
    view = finder.findRequiredView(source, R.id.placeholder, "field 'mPlaceHolderView'");
    // Stored uncast, since the fragment declares the placeholder as a plain View.
    target.mPlaceHolderView = view;
  }

  @Override public void unbind(T target) {
    target.mProgressBar = null;
    target.mPackCollectionView = null;
    target.mPlaceHolderView = null;
  }
}
