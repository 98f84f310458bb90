/*
 * Image loaded from a URI whose cache folder is the discovery cache for the current session label,
 * looked up again on each getCacheDir call.
 */
package com.zalsavel.fuzel.photos;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.UriImage;

import unnamed.CacheDirectories;
import unnamed.SessionConfig;

public class DiscoveryImage extends UriImage{
    public DiscoveryImage(String uri) {
        super(uri);
    }

    @Override
    public final String getCacheDir() {
        CacheDirectories.getInstance();
        return CacheDirectories.getDiscoveryCache(App.getContext(), SessionConfig.label);
    }
}
