/*
 * Supplies Twitter settings to the Scribe-based OAuth base activity: Scribe's TwitterApi class,
 * the consumer key, secret and callback URL from TwitterShare, and OAuth version 1.0.
 */
package com.zalsavel.common.photopicker;

import com.zalsavel.common.base.BaseScribeOauthActivity;

import org.scribe.builder.api.Api;
import org.scribe.builder.api.TwitterApi;

import unnamed.TwitterShare;

public class TwitterOAuthActivity extends BaseScribeOauthActivity {

    @Override
    protected final Class<? extends Api> getApiClass() {
        return TwitterApi.class;
    }

    @Override
    protected final String getConsumerKey() {
        return TwitterShare.getConsumerKey();
    }

    @Override
    protected final String getConsumerSecret() {
        return TwitterShare.getConsumerSecret();
    }

    @Override
    protected final String getCallbackUrl() {
        return TwitterShare.getCallbackUrl();
    }

    @Override
    protected final String getOauthVersion() {
        return "1.0";
    }
}
