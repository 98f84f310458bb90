package com.zalsavel.fuzel.lib.photo.thumbnails;

import unnamed.BitmapEntry;
import unnamed.Collage;
import unnamed.ImageRequest;
import unnamed.LayoutFuzelThumbnailRenderer;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.ValueHolder;

public class LayoutFuzelThumbnail extends FuzelThumbnail {
    /**
     * The only way to build one. The id is the collage's fuzelVersion, and the loader holds the
     * requested width.
     */
    public static LayoutFuzelThumbnail create(Collage source, int width) {
        LayoutFuzelThumbnail fuzel = new LayoutFuzelThumbnail(source.fuzelVersion, source);
        fuzel.setLoader(new ValueHolder(width));
        return fuzel;
    }

    private LayoutFuzelThumbnail(long id, Collage source) {
        super(id, source);
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost context) {
        return new LayoutFuzelThumbnailRenderer(this, source, options, context);
    }
}
