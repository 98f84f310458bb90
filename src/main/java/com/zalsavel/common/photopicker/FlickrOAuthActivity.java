/*
 * Configures BaseScribeOauthActivity for Flickr: the Scribe FlickrApi class, a consumer key,
 * secret and callback URL taken from FlickrProvider, OAuth version 1.0, and JavaScript turned on.
 */
package com.zalsavel.common.photopicker;

import com.zalsavel.common.base.BaseScribeOauthActivity;

import org.scribe.builder.api.Api;
import org.scribe.builder.api.FlickrApi;

import unnamed.FlickrProvider;

public class FlickrOAuthActivity extends BaseScribeOauthActivity {
    @Override
    protected final Class<? extends Api> getApiClass() {
        return FlickrApi.class;
    }

    @Override
    protected final String getConsumerKey() {
        // The consumer key comes from FlickrProvider.getApiKey.
        return FlickrProvider.getApiKey();
    }

    @Override
    protected final String getConsumerSecret() {
        return FlickrProvider.getClientSecret();
    }

    @Override
    protected final String getCallbackUrl() {
        return FlickrProvider.getRedirectUri();
    }

    @Override
    protected final String getOauthVersion() {
        return "1.0";
    }

    @Override
    protected final boolean isJavaScriptEnabled() {
        return true;
    }
}
