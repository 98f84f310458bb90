/*
 * Binds UndownloadedPackViewHolder's view fields, including the download button, progress pie and
 * done mark, to the views found by id in the source, and sets them back to null in unbind.
 * findRequiredView fails with the quoted field name in its message when an id is missing, and
 * castView does the same when the view found is of the wrong type.
 */
package com.zalsavel.fuzel.screens.account.common.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;

public class UndownloadedPackViewHolder$$ViewBinder<T extends UndownloadedPackViewHolder>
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

        target.mDownloadButton = (Button) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.btn_download, "field 'mDownloadButton'"),
                R.id.btn_download,
                "field 'mDownloadButton'");
        
        // The progress pie comes from the ProgressPieView library, and castView rejects any other
        // view type at this id.
        target.mProgressPieView = (ProgressPieView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.progress_download, "field 'mProgressPieView'"),
                R.id.progress_download,
                "field 'mProgressPieView'");

        target.mDoneView = (ImageView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.img_done, "field 'mDoneView'"),
                R.id.img_done,
                "field 'mDoneView'");

        // The divider is stored as a plain View, so no cast check is needed.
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
        target.mDownloadButton = null;
        target.mProgressPieView = null;
        target.mDoneView = null;
        target.mDivider = null;
    }
}
