/*
 * Shows PFHomeBanner items in a RecyclerView as image-only entries from main_banner_item. Each
 * cover is loaded asynchronously through the sticker SharedBitmapLoader at the size given by
 * ImageSizes.getMainBannerSize. onBindViewHolder resets the holder and calls loadCover, whose
 * success and failure callbacks hide the progress spinner. A banner without an image address
 * instead hides both the image and the spinner at once. Taps go to the optional listener, which is
 * checked for null when the click happens.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.BannerImage;
import com.zalsavel.fuzel.store.data.PFHomeBanner;

import java.util.List;

public final class MainBannerAdapter extends RecyclerView.Adapter {

    /**
     * Copied from BuildFlags when the class is initialised; it gates the per-bind Crashlytics log
     * of the image address.
     */
    private static final boolean debugEnabled = BuildFlags.debug;

    public interface MainBannerClickListener {
        void onBannerClick(PFHomeBanner banner);
    }

    /**
     * Caches the image and progressBar views of one inflated main_banner_item.
     */
    public static final class MainBannerViewHolder extends RecyclerView.ViewHolder {
        public NABImageView image;

        public ProgressBar progress;

        public MainBannerViewHolder(View itemView) {
            super(itemView);

            progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            image = (NABImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Optional; a null listener makes taps do nothing.
     */
    public MainBannerClickListener listener;

    /**
     * Kept by reference; changing it requires notifying the adapter so that RecyclerView sees the
     * new count.
     */
    private List<PFHomeBanner> banners;

    private SharedBitmapLoader imageLoader;

    public MainBannerAdapter(List<PFHomeBanner> banners) {
        this.banners = banners;
        this.imageLoader = SharedBitmapLoader.getSticker();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_banner_item, parent, false);
        final MainBannerViewHolder holder = new MainBannerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final MainBannerViewHolder bindingHolder = (MainBannerViewHolder) viewHolder;
        final PFHomeBanner banner = banners.get(position);

        // Reset on each bind because a recycled holder may come with its spinner hidden.
        bindingHolder.progress.setVisibility(View.VISIBLE);
        bindingHolder.image.setAutoReleaseBitmapOnDetached(false);

        final String imageUrl = banner.getBannerDetail();
        if (debugEnabled) {
            Crashlytics.log(Log.DEBUG, "MainBanner", "Load main banner: " + imageUrl);
        }

        // A null or zero-length address means there is no cover to load.
        if (!TextUtils.isEmpty(imageUrl)) {
            // Restores visibility, since a holder recycled from an empty banner was left
            // INVISIBLE.
            bindingHolder.image.setVisibility(View.VISIBLE);
            BannerImage coverImage = new BannerImage(imageUrl);
            // The casts below truncate the float size, so a height of 180.6 becomes 180.
            SizeF coverSize = ImageSizes.getMainBannerSize();

            loadCover(bindingHolder, coverImage, (int) coverSize.width, (int) coverSize.height);
        } else {
            // INVISIBLE rather than GONE keeps the image's space in the layout while showing
            // nothing; the spinner is hidden too because no load will finish.
            bindingHolder.image.setVisibility(View.INVISIBLE);
            bindingHolder.progress.setVisibility(View.GONE);
        }

        // Replaced on each bind so that the captured banner always matches the holder's current
        // item.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // the position is read but not passed to the listener
                    bindingHolder.getAdapterPosition();
                    listener.onBannerClick(banner);
                }
            }
        });
    }

    /**
     * Sets up the spinner-hiding callbacks for both success and failure before loadAsync starts,
     * so whichever outcome arrives hides the spinner.
     */
    private void loadCover(final MainBannerViewHolder viewHolder, BannerImage coverImage, int coverWidth, int coverHeight) {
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
