/*
 * Shows a MoPub banner and, when it fails to load, swaps in a randomly chosen promo banner image
 * from the ad config. Three children are stacked in one frame: the fallback image view, the MoPub
 * view and a small centred progress bar. The shared listener toggles their visibility. A loaded
 * banner hides the image and the spinner. A failed one shows both and starts an async image load
 * whose callbacks hide the spinner again. The failure path also moves the promo banner's click
 * handler onto this view's image.
 */
package com.zalsavel.common.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.zalsavel.common.components.NABAnimImageView;
import com.zalsavel.common.components.NABImageView;

import java.lang.ref.WeakReference;
import java.util.Random;

import unnamed.AdConfig;
import unnamed.BitmapLoader;
import unnamed.BottomBarBanner;
import unnamed.ImageRequest;
import unnamed.PromoBannerClickListener;
import com.zalsavel.fuzel.app.R;
import unnamed.ThreadPools;

public class BannerAdView extends FrameLayout {
    private static final String TAG = BannerAdView.class.getSimpleName();

    /**
     * Exposed publicly; null once destroyAd has run.
     */
    public MoPubView adView;
    private NABImageView imageView;

    ProgressBar progressBar;
    private Context context;
    private BitmapLoader imageLoader;

    public BannerAdView(Context context) {
        super(context);
        initViews(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        imageLoader = ThreadPools.getDefaultExecutor();

        // Added first so it sits underneath; FrameLayout draws later children above earlier ones.
        imageView = new NABAnimImageView(this.context);
        addView(imageView);

        adView = new MoPubView(this.context);
        adView.setAdUnitId(this.context.getString(R.string.mopub_banner_ad_id));
        adView.setBannerAdListener(adListener);
        addView(adView);

        // Converts 20 dp to pixels for the spinner's square size; at a density of 3.0 this gives
        // 60 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;

        progressBar = new ProgressBar(this.context);
        progressBar.setLayoutParams(params);

        // Added last so the spinner draws on top of both the image and the banner.
        addView(progressBar);
    }

    private MoPubView.BannerAdListener adListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerLoaded(MoPubView banner) {
            Crashlytics.log(Log.DEBUG, TAG, "Banner ad loaded");
            imageView.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            Crashlytics.log(Log.DEBUG, TAG, "Load banner ad failed: " + errorCode.toString());

            // Image and spinner become visible; the spinner is hidden again by the load listeners
            // set below.
            imageView.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);

            AdConfig adConfig = AdConfig.getInstance();

            // Fall back to a randomly picked promo banner
            BottomBarBanner bannerData;
            // A null or empty list leaves bannerData null, so no fallback image is loaded and no
            // click handler is moved.
            if (adConfig.bottomBarBanners == null || adConfig.bottomBarBanners.size() == 0) {
                bannerData = null;
            } else {
                // nextInt(size) returns 0 to size-1, so with three banners one of indices 0, 1 or
                // 2 is picked.
                Random random = new Random(System.currentTimeMillis());
                bannerData = adConfig.bottomBarBanners.get(random.nextInt(adConfig.bottomBarBanners.size()));
            }

            if (bannerData != null) {
                final String uri = bannerData.getBannerUrl();
                AdImage image = new AdImage(uri);
                float imgHeight = getResources().getDimension(R.dimen.banner_ad_height);
                float imgWidth = getResources().getDisplayMetrics().widthPixels;

                // Request spans the full screen width in pixels and the banner height dimension,
                // both truncated to int.
                ImageRequest request = new ImageRequest((int) imgWidth, (int) imgHeight);

                imageView.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(NABImageView img, String key) {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                imageView.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
                    @Override
                    public void onLoadFailed() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                // Both listeners are set before the load begins, so either outcome of this request
                // hides the spinner.
                imageLoader.loadAsync(imageView, image, request);

                // Move the banner's click handling over to this view
                View bannerView = imageView;
                // The banner data remembers the last view it was bound to; clearing that view's
                // click listener stops it from still opening this banner.
                if (bannerData.viewRef != null && bannerData.viewRef.get() != null) {
                    bannerData.viewRef.get().setOnClickListener(null);
                }
                // A weak reference does not keep the bound view from being garbage-collected while
                // the shared banner data still points at it.
                bannerData.viewRef = new WeakReference<>(bannerView);
                bannerView.setOnClickListener(new PromoBannerClickListener(bannerData));
            }
        }

        @Override
        public void onBannerClicked(MoPubView banner) { }

        @Override
        public void onBannerExpanded(MoPubView banner) { }

        @Override
        public void onBannerCollapsed(MoPubView banner) { }
    };

    /**
     * Destroys the MoPub view and drops the reference; a second call would throw
     * NullPointerException because adView is then null.
     */
    public final void destroyAd() {
        adView.destroy();
        adView = null;
    }
}
