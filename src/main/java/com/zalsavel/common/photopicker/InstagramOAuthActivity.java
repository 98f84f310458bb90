/*
 * Configures BaseScribeOauthActivity for Instagram with the InstagramOAuthService API class,
 * client id, secret and redirect URI from InstagramProvider, and OAuth version 2.0.
 */
package com.zalsavel.common.photopicker;

import com.zalsavel.common.base.BaseScribeOauthActivity;

import org.scribe.builder.api.Api;

import unnamed.InstagramOAuthService;
import unnamed.InstagramProvider;

public class InstagramOAuthActivity extends BaseScribeOauthActivity {
    @Override
    protected final Class<? extends Api> getApiClass() {
        return InstagramOAuthService.class;
    }

    @Override
    protected final String getConsumerKey() {
        return InstagramProvider.getClientId();
    }

    @Override
    protected final String getConsumerSecret() {
        return InstagramProvider.getClientSecret();
    }

    @Override
    protected final String getCallbackUrl() {
        // The callback URL comes from InstagramProvider.getRedirectUri.
        return InstagramProvider.getRedirectUri();
    }

    @Override
    protected final String getOauthVersion() {
        return "2.0";
    }

    @Override
    protected final String getVerifierParameter() {
        // In the OAuth 2.0 authorization-code flow, the grant comes back in a parameter named
        // code.
        return "code";
    }
}
