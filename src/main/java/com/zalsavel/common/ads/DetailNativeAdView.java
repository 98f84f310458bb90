/*
 * Larger native ad layout that adds a body description to the fields shown by the compact card.
 * setAd binds the text, shows the spinner, and loads a full-width cover and an icon
 * asynchronously. Only the call-to-action button is registered for clicks. applyAspectRatio sizes
 * the cover view with the same height ratio the cover request uses. Unlike the compact card, setAd
 * rebinds and reloads everything even when given the same ad object.
 */
package com.zalsavel.common.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsavel.common.components.NABImageView;

import unnamed.BitmapLoader;
import unnamed.ImageRequest;
import unnamed.NativeAdItem;
import com.zalsavel.fuzel.app.R;
import unnamed.ThreadPools;

public class DetailNativeAdView extends RelativeLayout {
    private Context context;
    NABImageView mediaImage;
    NABImageView iconImage;
    TextView titleView;
    TextView contextView;
    TextView descriptionView;
    RatingBar ratingBar;
    Button ctaButton;
    private NativeAdItem nativeAd;
    private BitmapLoader imageLoader;

    ProgressBar progressBar;

    public DetailNativeAdView(Context context) {
        super(context);
        initViews(context);
    }

    public DetailNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DetailNativeAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        imageLoader = ThreadPools.getDefaultExecutor();

        View adView = inflate(this.context, R.layout.detail_native_ad_view, this);

        mediaImage = (NABImageView) adView.findViewById(R.id.ad_image);
        progressBar = (ProgressBar) adView.findViewById(R.id.progressBar);
        iconImage = (NABImageView) adView.findViewById(R.id.ad_icon);
        titleView = (TextView) adView.findViewById(R.id.ad_title);
        ratingBar = (RatingBar) adView.findViewById(R.id.ad_rating);
        contextView = (TextView) adView.findViewById(R.id.ad_context);
        descriptionView = (TextView) adView.findViewById(R.id.ad_description);
        ctaButton = (Button) adView.findViewById(R.id.call_to_action);
    }

    public final void applyAspectRatio(int windowWidth) {
        // Height is windowWidth × 0.51944447, so a 1080 px window gives 561 px; width matches the
        // parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (windowWidth * 0.51944447F));
        mediaImage.setLayoutParams(params);
    }

    public void setAd(NativeAdItem ad) {
        // The previous ad's click view is released on every call, even for the same ad, and is
        // registered again at the end.
        if (nativeAd != null) {
            nativeAd.unregisterClickView();
        }

        nativeAd = ad;

        // ad must not be null; its fields are read directly.
        titleView.setText(ad.title);
        contextView.setText(ad.socialContext);
        descriptionView.setText(ad.bodyText);
        ctaButton.setText(ad.ctaText);
        ratingBar.setRating((float) ad.rating);

        progressBar.setVisibility(View.VISIBLE);

        final String uri = ad.coverImageUrl;
        AdImage image = new AdImage(uri);
        // Cover request uses the full screen width, not the padded width of the compact card; 1080
        // px wide gives 1080 × 0.51944447 ≈ 561 tall.
        float imgWidth = getResources().getDisplayMetrics().widthPixels;
        float imgHeight = imgWidth * 0.51944447F;

        ImageRequest request = new ImageRequest((int) imgWidth, (int) imgHeight);

        final NABImageView.BitmapLoadedListener onBitmapLoadedListener = new NABImageView.BitmapLoadedListener() {
            @Override
            public void onBitmapLoaded(NABImageView img, String key) {
                progressBar.setVisibility(View.GONE);
            }
        };

        // Listeners are set before the load begins, so either outcome of this request hides the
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
        // This local shadows the iconImage field, which is why the field is reached through
        // this.iconImage below.
        AdImage iconImage = new AdImage(uriIcon);

        float iconW = getResources().getDimension(R.dimen.detail_ad_icon_width);
        float iconH = getResources().getDimension(R.dimen.detail_ad_icon_height);

        ImageRequest iconRequest = new ImageRequest((int) iconW, (int) iconH);

        imageLoader.loadAsync(this.iconImage, iconImage, iconRequest);

        // Only the button is registered with the ad; taps on the image or text are not.
        ad.registerClickView(ctaButton);
    }
}
