/*
 * Describes a collage template's thumbnail and builds its cache key from the template id, aspect
 * ratio, layout, frame color and version; createTask hands rendering to FuzelThumbnailRenderer.
 * FuzelThumbnailResult is a render listener that keeps the loaded bitmap, entry and scale for
 * callers to read after loading.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Bitmap;

import com.zalsavel.fuzel.core.photo.Thumbnail;

import unnamed.BitmapEntry;
import unnamed.CollageTemplate;
import unnamed.RenderListener;
import unnamed.Frame;
import unnamed.FuzelThumbnailRenderer;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.ShapeLayout;
import unnamed.SizeF;
import unnamed.TaskHost;

public class FuzelThumbnail extends Thumbnail {
    protected CollageTemplate source;

    public FuzelThumbnail(long id, CollageTemplate source) {
        super(null, id);
        this.source = source;
    }

    public final CollageTemplate getSource() {
        return source;
    }

    public final ShapeLayout getPageStyle() {
        return source.grid.layout;
    }

    public Frame getLayer() {
        return source.frame;
    }

    @Override
    public Loader<BitmapEntry> createTask(ImageRequest options, TaskHost context) {
        return new FuzelThumbnailRenderer(this, source, options, context);
    }

    @Override
    public String getBaseName() {
        // A template with no frame or no layout uses 0 for that part of the key.
        int backgroundColor = getLayer() == null ? 0 : getLayer().backgroundColor;
        int layoutId = getPageStyle() == null ? 0 : getPageStyle().layoutId;
        String result = String.format("fuzel_%s_%s_%d_%d_%d",
                source.fuzelId, source.aspectRatio.toString(), layoutId,
                backgroundColor, source.fuzelVersion);
        // A positive index adds a suffix, so index 2 appends "_wm2"; index 0 adds nothing.
        result += index > 0 ? "_wm" + index : "";
        return result;
    }

    @Override
    public final String getHashedPath() {
        return getBaseName();
    }

    /**
     * On load, drops its task reference and keeps the entry together with its bitmap and scale.
     */
    public static class FuzelThumbnailResult extends RenderListener {
        public Bitmap bitmap;
        private SizeF size;

        @Override
        public void onBitmapEntryLoaded(String baseTexturePath, int index,
                                          SizeF scale, BitmapEntry entry) {
            imageTaskRef = null;
            bitmap = entry.bitmap;
            super.entry = entry;
            size = scale;
        }
    }
}
