/*
 * Supplies Tumblr settings to the Scribe-based OAuth base activity: Scribe's TumblrApi class, the
 * consumer key, secret and callback URL from TumblrShare, OAuth version 1.0, and a true JavaScript
 * flag.
 */
package com.zalsavel.common.photopicker;

import com.zalsavel.common.base.BaseScribeOauthActivity;

import org.scribe.builder.api.Api;
import org.scribe.builder.api.TumblrApi;

import unnamed.TumblrShare;

public class TumblrOAuthActivity extends BaseScribeOauthActivity {

    @Override
    protected final Class<? extends Api> getApiClass() {
        return TumblrApi.class;
    }

    @Override
    protected final String getConsumerKey() {
        return TumblrShare.getConsumerKey();
    }

    @Override
    protected final String getConsumerSecret() {
        return TumblrShare.getConsumerSecret();
    }

    @Override
    protected final String getCallbackUrl() {
        return TumblrShare.getCallbackUrl();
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
