/*
 * Keeps banner images in the home banner cache directory for the current session label; final, so
 * subclasses can't move them.
 */
package com.zalsavel.fuzel.store.data;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.UriImage;

import unnamed.CacheDirectories;
import unnamed.SessionConfig;

public class BannerImage extends UriImage {

    public BannerImage(String path) {
        super(path);
    }

    @Override
    public final String getCacheDir() {
        return CacheDirectories.getInstance().getHomeBannerCache(App.getContext(), SessionConfig.label);
    }
}
