/*
 * Builds a centred, rounded card at construction that holds a spinner, a hidden horizontal bar and
 * a caption, then lets the owner reshape it through setters. setDeterminate swaps the spinner for
 * the bar and resets the bar, after which setProgress moves it. setShowAds adds an ad view to the
 * card on first use, reuses it afterwards and fills it with a random pick from AdConfig's native
 * ad list. The dimmed layer behind the card comes from setShowBackground.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalsavel.common.ads.CompactNativeAdView;

import java.util.List;
import java.util.Random;

import unnamed.AdConfig;
import unnamed.NativeAdItem;

/**
 * Full-size overlay over a screen or a dialog while something loads: a spinner, or a bar filled
 * with setProgress, with a caption on a dark card, and optionally a native ad below. It takes the
 * touches meant for what lies under it.
 */
public class NABLoadingView extends FrameLayout {

    private static final int DIM_COLOR = 0x99000000;
    private static final int CARD_COLOR = 0xE6303030;

    private LinearLayout card;
    private ProgressBar spinner;
    private ProgressBar bar;
    private NABTextView titleView;
    private CompactNativeAdView adView;

    public NABLoadingView(Context context) {
        super(context);
        initView(context);
    }

    public NABLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Without this, a tap on the area around the card would pass to the views underneath,
        // because a non-clickable FrameLayout does not consume touches.
        setClickable(true);
        // This 16dp value pads the card on all sides and, halved, also spaces the caption from the
        // progress.
        int padding = dp(16);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(CARD_COLOR);
        cardBackground.setCornerRadius(dp(8));
        card.setBackground(cardBackground);

        spinner = new ProgressBar(context);
        card.addView(spinner, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // With a maximum of 100, setProgress takes a percentage. The bar stays hidden until
        // setDeterminate(true).
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(GONE);
        card.addView(bar, new LinearLayout.LayoutParams(dp(200), LayoutParams.WRAP_CONTENT));

        titleView = new NABTextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // This leaves an 8dp gap between whichever progress widget is visible and the caption.
        titleParams.topMargin = padding / 2;
        card.addView(titleView, titleParams);

        // The card wraps its contents and sits in the middle of the overlay, whatever size the
        // overlay has.
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // A null or empty title collapses the caption, so its top margin leaves no empty gap under
        // the progress.
        titleView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Dims the whole area behind the card.
     */
    public void setShowBackground(boolean showBackground) {
        setBackgroundColor(showBackground ? DIM_COLOR : Color.TRANSPARENT);
    }

    /**
     * Shows one of the loaded native ads under the progress, when there is one.
     */
    public void setShowAds(boolean showAds) {
        // Turning ads off is handled like an empty ad list: an existing ad view is only hidden and
        // stays in the card for a later call.
        List<NativeAdItem> ads = showAds ? AdConfig.getInstance().nativeAds : null;
        if (ads == null || ads.isEmpty()) {
            if (adView != null) {
                adView.setVisibility(GONE);
            }
            return;
        }
        // The ad view is created only once, so repeated calls never stack a second ad in the card.
        if (adView == null) {
            adView = new CompactNativeAdView(getContext());
            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            adParams.topMargin = dp(16);
            card.addView(adView, adParams);
        }
        // Each call picks an ad at random. With three ads, nextInt(3) gives 0, 1 or 2, so showing
        // the overlay again may bring a different ad.
        adView.setAd(ads.get(new Random().nextInt(ads.size())));
        adView.setVisibility(VISIBLE);
    }

    /**
     * A determinate view shows a bar that setProgress fills; otherwise a spinner turns.
     */
    public void setDeterminate(boolean determinate) {
        spinner.setVisibility(determinate ? GONE : VISIBLE);
        bar.setVisibility(determinate ? VISIBLE : GONE);
        if (determinate) {
            // Starting from 0 keeps a bar left over from an earlier load from opening already
            // full.
            bar.setProgress(0);
        }
    }

    /**
     * @param progress 0..100
     */
    public void setProgress(int progress) {
        // Nothing is checked here; ProgressBar itself clamps the value to its 0..100 range.
        bar.setProgress(progress);
    }

    private int dp(int value) {
        // This converts dp to pixels and truncates the result. At a density of 2.0, dp(16) gives
        // 32 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
