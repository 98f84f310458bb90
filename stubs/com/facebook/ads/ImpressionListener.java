package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.ImpressionListener: told when a shown
 * ad logs an impression.
 */
public interface ImpressionListener {

    void onLoggingImpression(Ad ad);
}
