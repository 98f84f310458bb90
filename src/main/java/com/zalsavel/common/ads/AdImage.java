/*
 * Ad image loaded by URI whose cache directory comes from the app-wide cache store's file suffix.
 */
package com.zalsavel.common.ads;

import com.zalsavel.fuzel.core.photo.UriImage;

import unnamed.AppEnvironment;

public class AdImage extends UriImage {

    public AdImage(String uri) {
        super(uri);
    }

    @Override
    public final String getCacheDir() {
        return AppEnvironment.getInstance().cacheProvider.getCacheStore().getFileSuffix();
    }
}
