/*
 * Binds DownloadedPackViewHolder's view fields to the views found by id in the source, and sets
 * them back to null in unbind. findRequiredView fails with the quoted field name in its message
 * when an id is missing, and castView does the same when the view found is of the wrong type.
 */
package com.zalsavel.fuzel.screens.account.common.holder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;

public class DownloadedPackViewHolder$$ViewBinder<T extends DownloadedPackViewHolder>
        implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mProgressBar = (ProgressBar) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.progressBar, "field 'mProgressBar'"),
                R.id.progressBar,
                "field 'mProgressBar'");

        target.mImageView = (NABImageView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.banner, "field 'mImageView'"),
                R.id.banner,
                "field 'mImageView'");

        target.mTextView = (TextView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.name, "field 'mTextView'"),
                R.id.name,
                "field 'mTextView'");

        // mHandlerView is declared as a plain View, so it needs no cast check.
        target.mHandlerView = (View) finder.findRequiredView(
                source,
                R.id.btn_handler,
                "field 'mHandlerView'"
        );
        
        target.mDeleteButton = (ImageButton) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.btn_delete, "field 'mDeleteButton'"),
                R.id.btn_delete,
                "field 'mDeleteButton'");

        // Like mHandlerView, the divider is stored as a plain View.
        target.mDivider = (View) finder.findRequiredView(
                source,
                R.id.divider,
                "field 'mDivider'"
        );
    }

    @Override
    public void unbind(T target) {
        // Clearing every reference lets the holder release its views. bind must run again before
        // these fields are used.
        target.mProgressBar = null;
        target.mImageView = null;
        target.mTextView = null;
        target.mHandlerView = null;
        target.mDeleteButton = null;
        target.mDivider = null;
    }
}
