package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.Ad (the ad service is not served by
 * any public registry): an ad unit that can be loaded.
 */
public interface Ad {

    void loadAd();
}
