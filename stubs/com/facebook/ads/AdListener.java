package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.AdListener: load results of an
 * {@link Ad}, called on the main thread.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
