/*
 * Row holder for a downloaded pack. It shows the pack's name and banner, hides the divider on the
 * last row, reports delete taps as the secondary action and offers the handler view as its expand
 * control. bind reuses the same views for different items: it clears the banner when the URL is
 * empty or has changed. It then starts an asynchronous banner load, showing a spinner that either
 * load callback hides.
 */
package com.zalsavel.fuzel.screens.account.common.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.BannerImage;

import unnamed.SharedBitmapLoader;
import unnamed.ImageRequest;
import unnamed.ImageSizes;
import unnamed.ListItem;
import unnamed.PackItem;
import unnamed.PackViewHolder;
import unnamed.SizeF;

public class DownloadedPackViewHolder extends PackViewHolder {
    @Bind(R.id.progressBar) ProgressBar mProgressBar;
    @Bind(R.id.banner) NABImageView mImageView;
    @Bind(R.id.name) TextView mTextView;
    @Bind(R.id.btn_handler) View mHandlerView;
    @Bind(R.id.btn_delete) ImageButton mDeleteButton;
    @Bind(R.id.divider) View mDivider;

    /**
     * The URL of the last banner load, compared on the next bind to decide whether the old bitmap
     * must be cleared.
     */
    String imageUrl;
    SharedBitmapLoader imageLoader;

    public DownloadedPackViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        imageLoader = SharedBitmapLoader.getSticker();

        mDeleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // listener and item come from PackViewHolder; a tap with no listener set
                        // is ignored.
                        if (listener != null) {
                            listener.onSecondaryAction(item);
                        }
                    }
                }
        );
    }

    @Override public final void bind(ListItem item) {
        super.bind(item);

        PackItem pack = (PackItem) item;

        mTextView.setText(pack.name);

        // Clearing first keeps a recycled row from showing its previous pack's banner while the
        // new one loads.
        if (TextUtils.isEmpty(pack.imageUrl) || !pack.imageUrl.equals(imageUrl)) {
            mImageView.setImageDrawable(null);
        }

        if (!TextUtils.isEmpty(pack.imageUrl)) {
            imageUrl = pack.imageUrl;
            mProgressBar.setVisibility(View.VISIBLE);
            BannerImage image = new BannerImage(pack.imageUrl);
            SizeF sticketSize = ImageSizes.getBannerSize();
            // The banner size from ImageSizes is truncated to whole pixels, so 120.7 by 60.2 is
            // requested as 120 by 60.
            ImageRequest request = new ImageRequest((int) sticketSize.width, (int) sticketSize.height);
            // Both success and failure hide the spinner, so it does not stay visible after either
            // outcome.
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
            // With no URL, nothing loads, so the spinner is hidden right away.
            mProgressBar.setVisibility(View.GONE);
        }

        mDivider.setVisibility(pack.isLast ? View.GONE : View.VISIBLE);
    }


    /**
     * Every downloaded pack row can be expanded, and getExpandView supplies mHandlerView as the
     * control.
     */
    @Override
    public final boolean isExpandable()
    {
        return true;
    }

    @Override
    public final View getExpandView() {
        return mHandlerView;
    }
}
