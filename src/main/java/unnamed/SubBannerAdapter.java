/*
 * Shows PFHomeBanner items in a RecyclerView from sub_banner_item, with a name, a description and
 * a cover image. The image is loaded asynchronously through the sticker SharedBitmapLoader at
 * ImageSizes.getSubBannerSize. onBindViewHolder fills the texts and, for a banner with an image
 * address, calls loadCover, whose success and failure callbacks hide the progress spinner. A
 * banner without an address gets a cleared image and a hidden spinner at once. Taps go to the
 * optional listener, which is checked when the click happens.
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
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.BannerImage;
import com.zalsavel.fuzel.store.data.PFHomeBanner;

import java.util.List;

public final class SubBannerAdapter extends RecyclerView.Adapter {

    /**
     * Copied from BuildFlags when the class is initialised; when true, each bind logs the banner
     * image address to Crashlytics.
     */
    private static final boolean debugEnabled = BuildFlags.debug;

    public interface SubBannerClickListener {
        void onBannerClick(PFHomeBanner banner);
    }

    /**
     * Caches the image, spinner, name and description views of one inflated item.
     */
    public static final class SubBannerViewHolder extends RecyclerView.ViewHolder {
        public NABImageView image;

        public ProgressBar progress;
        public TextView name;
        public TextView description;

        public SubBannerViewHolder(View itemView) {
            super(itemView);

            progress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            image = (NABImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            description = (TextView) itemView.findViewById(R.id.description);

            // Set once per holder rather than per bind, because the description typeface is the
            // same for every banner.
            description.setTypeface(AppTypefaces.getInstance().getLightTypeface(App.getAppContext()));
        }
    }

    /**
     * Optional; while it is null, taps are ignored.
     */
    public SubBannerClickListener listener;

    /**
     * Kept by reference; after changing it, the caller must notify the adapter so that
     * RecyclerView re-reads the count.
     */
    private List<PFHomeBanner> banners;

    private SharedBitmapLoader imageLoader;

    public SubBannerAdapter(List<PFHomeBanner> banners) {
        this.banners = banners;
        // The loader is fetched once per adapter, not on each bind.
        this.imageLoader = SharedBitmapLoader.getSticker();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_banner_item, parent, false);
        final SubBannerViewHolder holder = new SubBannerViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final SubBannerViewHolder bindingHolder = (SubBannerViewHolder) viewHolder;
        final PFHomeBanner banner = banners.get(position);
        bindingHolder.name.setText(banner.getName());
        bindingHolder.description.setText(banner.getDescription());

        // Reset on each bind because a recycled holder may have its spinner hidden.
        bindingHolder.progress.setVisibility(View.VISIBLE);
        bindingHolder.image.setAutoReleaseBitmapOnDetached(false);

        final String imageUrl = banner.getBannerDetail();
        if (debugEnabled) {
            Crashlytics.log(Log.DEBUG, "SubBanner", "Load sub banner: " + imageUrl);
        }

        // A null or zero-length address counts as no cover.
        if (!TextUtils.isEmpty(imageUrl)) {
            BannerImage coverImage = new BannerImage(imageUrl);
            // The float size is truncated by the int casts below, so 240.7 becomes 240.
            SizeF coverSize = ImageSizes.getSubBannerSize();

            loadCover(bindingHolder, coverImage, (int) coverSize.width, (int) coverSize.height);
        } else {
            // Clears any bitmap kept from this recycled holder's previous banner and hides the
            // spinner, since no load will finish to hide it.
            bindingHolder.image.setImageDrawable(null);
            bindingHolder.progress.setVisibility(View.GONE);
        }

        // Replaced on every bind so that the captured banner matches the item this holder now
        // shows.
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
     * Points both the success and failure callbacks at hiding the spinner, then starts the load,
     * so either outcome ends the spinner. The callbacks are set before loadAsync so they are ready
     * whenever it finishes.
     */
    private void loadCover(final SubBannerViewHolder viewHolder, BannerImage coverImage, int coverWidth, int coverHeight) {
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
