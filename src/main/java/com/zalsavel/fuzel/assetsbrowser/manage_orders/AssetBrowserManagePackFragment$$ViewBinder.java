/*
 * Binds the pack-management fragment's recycler view, progress bar and placeholder to its fields,
 * and clears them again. findRequiredView requires each id to be present in the source, and
 * castView converts the view to the field's type. The string names the field in the error raised
 * on failure. The placeholder field is a plain View, so it needs no cast.
 */
package com.zalsavel.fuzel.assetsbrowser.manage_orders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class AssetBrowserManagePackFragment$$ViewBinder<T extends AssetBrowserManagePackFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = (View) finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
    view = (View) finder.findRequiredView(source, R.id.placeholder, "field 'mPlaceHolderView'");
    target.mPlaceHolderView = view;
  }

  /**
   * Nulling the fields stops the fragment from holding views that outlive its layout.
   */
  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mProgressBar = null;
    target.mPlaceHolderView = null;
  }
}
