/*
 * Shows PFHomeBanner items in a RecyclerView, each as a title plus a cover image loaded
 * asynchronously through the sticker SharedBitmapLoader. onCreateViewHolder inflates
 * featured_banner_item and caches its views in FeaturedBannerViewHolder. onBindViewHolder fills
 * those views and, when the banner has an image address, hands off to loadCover, which connects
 * the progress spinner to the image's load callbacks before it starts the load. Taps go to the
 * optional public listener, which is read at click time, so it can be set or changed after
 * binding.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.BannerImage;
import com.zalsavel.fuzel.store.data.PFHomeBanner;

import java.util.List;

public final class FeaturedBannerAdapter extends RecyclerView.Adapter {

    /**
     * Copied from BuildFlags once, when the class is initialised; when true, each bind logs the
     * banner image address to Crashlytics.
     */
    private static final boolean debugEnabled = BuildFlags.debug;

    public interface FeaturedBannerClickListener {
        void onBannerClick(PFHomeBanner banner);
    }

    /**
     * Caches the banner_image, banner_title and progressBar views of one inflated item so that
     * binding does not look them up again.
     */
    public static final class FeaturedBannerViewHolder extends RecyclerView.ViewHolder {
        public NABImageView image;
        public TextView title;

        public ProgressBar progress;

        public FeaturedBannerViewHolder(View itemView) {
            super(itemView);

            image = (NABImageView) itemView.findViewById(R.id.banner_image);
            title = (TextView) itemView.findViewById(R.id.banner_title);

            progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Optional; while it is null, taps are ignored.
     */
    public FeaturedBannerClickListener listener;

    /**
     * Kept by reference, not copied; after changing the list, the caller must notify the adapter
     * so that RecyclerView re-reads getItemCount.
     */
    private List<PFHomeBanner> banners;

    private SharedBitmapLoader imageLoader;

    public FeaturedBannerAdapter(List<PFHomeBanner> banners) {
        this.banners = banners;
        // The loader is fetched once per adapter, not on each bind.
        this.imageLoader = SharedBitmapLoader.getSticker();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_banner_item, parent, false);
        final FeaturedBannerViewHolder holder = new FeaturedBannerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final FeaturedBannerViewHolder bindingHolder = (FeaturedBannerViewHolder) viewHolder;
        final PFHomeBanner banner = banners.get(position);
        bindingHolder.title.setText(banner.getName());

        // Shown again on every bind because the holder may be recycled from a banner whose spinner
        // was already hidden; loadCover's callbacks or the empty-address branch hide it again.
        bindingHolder.progress.setVisibility(View.VISIBLE);
        bindingHolder.image.setAutoReleaseBitmapOnDetached(false);

        final String imageUrl = banner.getBannerDetail();
        // The guard means release builds never build the log string.
        if (debugEnabled) {
            Crashlytics.log(Log.DEBUG, "FeaturedBanner", "Load featured banner: " + imageUrl);
        }

        // A null or zero-length address counts as no image.
        if (!TextUtils.isEmpty(imageUrl)) {
            BannerImage coverImage = new BannerImage(imageUrl);
            // The float size is truncated by the int casts below, so a width of 359.8 becomes 359.
            SizeF coverSize = ImageSizes.getFeaturedBannerSize();

            loadCover(bindingHolder, coverImage, (int) coverSize.width, (int) coverSize.height);
        } else {
            // Clears any bitmap left from the banner that this recycled holder showed before, and
            // hides the spinner because no load will arrive to hide it.
            bindingHolder.image.setImageDrawable(null);
            bindingHolder.progress.setVisibility(View.GONE);
        }

        // Set anew on each bind so that the captured banner matches what a recycled holder now
        // shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBannerClick(banner);
                }
            }
        });
    }

    /**
     * Builds an ImageRequest for the target size and makes both success and failure hide the
     * spinner. Both listeners are registered before loadAsync is called, so they are in place
     * whenever the load ends.
     */
    private void loadCover(final FeaturedBannerViewHolder viewHolder, BannerImage coverImage, int coverWidth, int coverHeight) {
        ImageRequest request = new ImageRequest(coverWidth, coverHeight);
        viewHolder.image.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
            @Override
            public void onBitmapLoaded(NABImageView imageView, String address) {
                viewHolder.progress.setVisibility(View.GONE);
            }
        });
        viewHolder.image.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
            @Override
            public void onLoadFailed() {
                viewHolder.progress.setVisibility(View.GONE);
            }
        });
        imageLoader.loadAsync(viewHolder.image, coverImage, request);
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }
}
