/*
 * Compact card for a native ad, inflated from one layout: a cover image with a spinner, an app
 * icon, a title, social context, a rating and a call-to-action button. setAd fills the text fields
 * and starts two asynchronous image loads through the shared executor. It then registers the whole
 * card as the ad's click area. Binding the same ad object again does nothing, and switching ads
 * first unregisters the previous ad's click view.
 */
package com.zalsavel.common.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;

import unnamed.BitmapLoader;
import unnamed.ImageRequest;
import unnamed.NativeAdItem;
import com.zalsavel.fuzel.app.R;
import unnamed.ThreadPools;

public class CompactNativeAdView extends RelativeLayout {

    private Context context;

    private NABImageView mediaImage;
    private NABImageView appIcon;
    private TextView titleView;
    private TextView contextView;
    private RatingBar ratingBar;
    private Button ctaButton;
    private View adView;
    private NativeAdItem nativeAd;
    private BitmapLoader imageLoader;

    ProgressBar progressBar;

    public CompactNativeAdView(Context context) {
        super(context);
        initViews(context);
    }

    public CompactNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CompactNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        imageLoader = ThreadPools.getDefaultExecutor();

        // With this view as the root, inflate attaches the layout and returns this view, so adView
        // is the card itself.
        adView = inflate(this.context, R.layout.compact_native_ad_view, this);

        mediaImage = (NABImageView) adView.findViewById(R.id.image);

        appIcon = (NABImageView) adView.findViewById(R.id.app_icon);
        titleView = (TextView) adView.findViewById(R.id.app_title);
        ratingBar = (RatingBar) adView.findViewById(R.id.rating);
        contextView = (TextView) adView.findViewById(R.id.app_context);
        ctaButton = (Button) adView.findViewById(R.id.call_to_action);

        progressBar = (ProgressBar) adView.findViewById(R.id.progressBar);

        adView.setClickable(true);
    }

    public void setAd(NativeAdItem ad) {
        // Identity check: passing the same ad object again skips rebinding text and reloading both
        // images.
        if (nativeAd != ad) {
            if (nativeAd != null) {
                // Unregistering first stops the previous ad from still receiving clicks on this
                // card.
                nativeAd.unregisterClickView();
            }

            nativeAd = ad;

            // ad must not be null; its fields are read directly.
            titleView.setText(ad.title);
            contextView.setText(ad.socialContext);
            ctaButton.setText(ad.ctaText);
            ratingBar.setRating((float) ad.rating);

            Crashlytics.log(Log.DEBUG, "ads", "url: " + ad.coverImageUrl);

            // Spinner stays visible until the cover load succeeds or fails.
            progressBar.setVisibility(View.VISIBLE);

            final String uri = ad.coverImageUrl;
            AdImage image = new AdImage(uri);
            float padding = getResources().getDimension(R.dimen.compact_ad_side_padding);
            // Cover width is the screen width minus side padding on both sides, and the height
            // keeps a fixed ratio; with 1080 px and 24 px padding, 1032 × 0.52135676 ≈ 538.04,
            // truncated to 538.
            float imgWidth = getResources().getDisplayMetrics().widthPixels - padding * 2;
            float imgHeight = imgWidth * 0.52135676F;

            ImageRequest request = new ImageRequest((int) imgWidth, (int) imgHeight);

            final NABImageView.BitmapLoadedListener onBitmapLoadedListener = new NABImageView.BitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(NABImageView img, String key) {
                    progressBar.setVisibility(View.GONE);
                }
            };

            // Both listeners are in place before the load starts, so either outcome hides the
            // spinner.
            mediaImage.setOnBitmapLoadedListener(onBitmapLoadedListener);

            mediaImage.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
                @Override
                public void onLoadFailed() {
                    progressBar.setVisibility(View.GONE);
                }
            });

            imageLoader.loadAsync(mediaImage, image, request);

            final String uriIcon = ad.iconUrl;
            AdImage iconImage = new AdImage(uriIcon);

            float iconW = getResources().getDimension(R.dimen.compact_ad_icon_width);
            float iconH = getResources().getDimension(R.dimen.compact_ad_icon_height);

            // Icon is requested at the pixel sizes of the icon dimension resources, truncated to
            // int.
            ImageRequest iconRequest = new ImageRequest((int) iconW, (int) iconH);

            imageLoader.loadAsync(appIcon, iconImage, iconRequest);

            // The whole card, not only the button, is registered as this ad's click area.
            ad.registerClickView(adView);
        }
    }
}
