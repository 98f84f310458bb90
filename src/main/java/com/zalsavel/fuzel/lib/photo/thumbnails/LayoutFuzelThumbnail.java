/*
 * Fuzel thumbnail that can only be built through create. create uses the template's fuzelVersion
 * as the id and sets a ValueHolder holding the requested width as the loader. Rendering goes
 * through NewFuzelThumbnailRenderer instead of the parent's renderer.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import unnamed.BitmapEntry;
import unnamed.CollageTemplate;
import unnamed.ImageRequest;
import unnamed.NewFuzelThumbnailRenderer;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.ValueHolder;

public class LayoutFuzelThumbnail extends FuzelThumbnail {
    public static LayoutFuzelThumbnail create(CollageTemplate source, int width) {
        LayoutFuzelThumbnail fuzel = new LayoutFuzelThumbnail(source.fuzelVersion, source);
        fuzel.setLoader(new ValueHolder(width));
        return fuzel;
    }

    private LayoutFuzelThumbnail(long id, CollageTemplate source) {
        super(id, source);
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost context) {
        return new NewFuzelThumbnailRenderer(this, source, options, context);
    }
}
