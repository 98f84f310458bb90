/*
 * Connects RestorePurchasesFragment's three view fields to the views with matching ids in the
 * layout passed as source, and clears those fields again on unbind.
 */
package com.zalsavel.fuzel.screens.account.restore_purchases;

import android.view.View;

import com.zalsavel.fuzel.app.R;

public class RestorePurchasesFragment$$ViewBinder<T extends com.zalsavel.fuzel.screens.account.restore_purchases.RestorePurchasesFragment> implements butterknife.ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with an error naming the field when the id is absent, so the
        // layout must contain all three ids.
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
        target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
        view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
        // The placeholder field is a plain View, so it is assigned without a cast.
        view = finder.findRequiredView(source, R.id.placeholder, "field 'mPlaceHolderView'");
        target.mPlaceHolderView = view;
    }

    @Override
    public void unbind(T target) {
        // Dropping the references means the target no longer holds the views once unbound.
        target.mRecyclerView = null;
        target.mProgressBar = null;
        target.mPlaceHolderView = null;
    }
}
