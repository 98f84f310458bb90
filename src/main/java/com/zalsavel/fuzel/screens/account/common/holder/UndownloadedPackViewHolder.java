/*
 * Row holder for a pack not yet downloaded. It shows name and banner and, by the item's download
 * state, switches between a download button, a progress pie and a done mark. A tap on the download
 * button reports the item as the primary action. The banner is fetched only when its URL differs
 * from the one already loaded, so rebinding the same item keeps its bitmap.
 */
package com.zalsavel.fuzel.screens.account.common.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.BannerImage;

import unnamed.SharedBitmapLoader;
import unnamed.ImageRequest;
import unnamed.ImageSizes;
import unnamed.ListItem;
import unnamed.PackViewHolder;
import unnamed.SizeF;
import unnamed.UndownloadedPackItem;

public class UndownloadedPackViewHolder extends PackViewHolder {
    @Bind(R.id.progressBar) ProgressBar mProgressBar;
    @Bind(R.id.banner) NABImageView mImageView;
    @Bind(R.id.name) TextView mTextView;
    @Bind(R.id.btn_download) Button mDownloadButton;
    @Bind(R.id.progress_download) ProgressPieView mProgressPieView;
    @Bind(R.id.img_done) ImageView mDoneView;
    @Bind(R.id.divider) View mDivider;

    /**
     * Holds the item's packageId, not its position in the list.
     */
    public int position;
    String imageUrl;
    SharedBitmapLoader imageLoader;

    public UndownloadedPackViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        imageLoader = SharedBitmapLoader.getSticker();

        mDownloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (listener != null) {
                            listener.onPrimaryAction(item);
                        }
                    }
                }
        );
    }

    @Override public final void bind(ListItem item) {
        super.bind(item);

        UndownloadedPackItem pack = (UndownloadedPackItem) item;

        position = pack.packageId;
        mTextView.setText(pack.name);

        // Resetting imageUrl on a change lets the next check start the load. Moving from pack A to
        // pack B clears the bitmap and loads B; rebinding A fails both checks and keeps the
        // bitmap; an empty URL clears the bitmap and loads nothing.
        if (TextUtils.isEmpty(pack.imageUrl) || !pack.imageUrl.equals(imageUrl)) {
            mImageView.setImageDrawable(null);
            imageUrl = null;
        }

        if (!TextUtils.isEmpty(pack.imageUrl) && !pack.imageUrl.equals(imageUrl)) {
            imageUrl = pack.imageUrl;

            mProgressBar.setVisibility(View.VISIBLE);
            BannerImage image = new BannerImage(pack.imageUrl);
            SizeF sticketSize = ImageSizes.getBannerSize();
            ImageRequest request = new ImageRequest((int) sticketSize.width, (int) sticketSize.height);
            mImageView.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
                @Override
                public final void onBitmapLoaded(NABImageView imageView, String imageName) {
                    mProgressBar.setVisibility(View.GONE);
                }
            });

            mImageView.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
                @Override
                public final void onLoadFailed() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });

            imageLoader.loadAsync(mImageView, image, request);
        } else {
            // Reached for an empty or unchanged URL, where nothing is loading.
            mProgressBar.setVisibility(View.GONE);
        }

        if (pack.state == UndownloadedPackItem.DownloadState.NOT_DOWNLOADED) {
            mDownloadButton.setVisibility(View.VISIBLE);
            mProgressPieView.setVisibility(View.GONE);
            mDoneView.setVisibility(View.GONE);

            // A free pack, or one of size 0, shows the plain download label. Otherwise size fills
            // credits_format, so size 5 shows the price string with 5.
            if (pack.isFree || pack.size == 0) {
                mDownloadButton.setText(R.string.download);
            } else {
                mDownloadButton.setText(App.getContext().getString(R.string.credits_format, pack.size));
            }
        } else if (pack.state == UndownloadedPackItem.DownloadState.DOWNLOADED) {
            mDownloadButton.setVisibility(View.GONE);
            mProgressPieView.setVisibility(View.GONE);
            mDoneView.setVisibility(View.VISIBLE);
        } else if (pack.state == UndownloadedPackItem.DownloadState.DOWNLOADING) {
            mDownloadButton.setVisibility(View.GONE);
            mProgressPieView.setVisibility(View.VISIBLE);
            mDoneView.setVisibility(View.GONE);

            // The item's progress value goes to the pie view unchanged.
            mProgressPieView.setProgress(pack.progress);
        } else if (pack.state == UndownloadedPackItem.DownloadState.FAILED) {
            // FAILED keeps the button visible with the retry label, so a tap goes through
            // onPrimaryAction again. NOT_DOWNLOADED resets the label on each bind, so a row that
            // leaves FAILED loses the retry text.
            mDownloadButton.setVisibility(View.VISIBLE);
            mDownloadButton.setText(R.string.retry);
            mProgressPieView.setVisibility(View.GONE);
            mDoneView.setVisibility(View.GONE);
        }

        mDivider.setVisibility(pack.isLast ? View.GONE : View.VISIBLE);
    }
}
