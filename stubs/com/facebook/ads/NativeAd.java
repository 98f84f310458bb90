package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd. The ad service is not
 * rebuilt, so an ad never loads: loadAd() posts {@link AdListener#onError} with
 * {@link AdError#NO_FILL} to the main Looper, and the content getters return null as an unloaded
 * NativeAd does.
 */
public class NativeAd implements Ad {

    /** An image of a loaded ad (cover or icon). */
    public static class Image {

        private String url;

        public String getUrl() {
            return url;
        }
    }

    /** The star rating of a loaded ad. */
    public static class Rating {

        private double value;

        public double getValue() {
            return value;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private ImpressionListener impressionListener;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setImpressionListener(ImpressionListener listener) {
        this.impressionListener = listener;
    }

    /** Requests an ad; the listener hears onError(NO_FILL) on the main thread. */
    @Override
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /** Remembers the view shown for this ad; no clicks or impressions are ever reported. */
    public void registerViewForInteraction(View view) {
        this.registeredView = view;
    }

    public void unregisterView() {
        this.registeredView = null;
    }
}
