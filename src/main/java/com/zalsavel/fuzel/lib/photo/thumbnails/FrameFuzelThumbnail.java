/*
 * Builds a collage thumbnail that renders with a given frame layer instead of the template's own.
 * Both renderer variants return that frame as the frame layer and take their scale factor from its
 * default scale, or 1 when there is no frame. createTask chooses between them with the
 * directRendering feature switch. The base name combines the collage id, aspect ratio, page
 * layout, frame background colour, grid version and decor version under a fuzel_ prefix.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import unnamed.BitmapEntry;
import unnamed.CollageTemplate;
import unnamed.ImageRequest;
import unnamed.Features;
import unnamed.Frame;
import unnamed.FuzelThumbnailRenderer;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.NewFuzelThumbnailRenderer;

/**
 * Collage representation with frame layer
 */
public class FrameFuzelThumbnail extends FuzelThumbnail {

    protected Frame frame;

    @Override
    public final Frame getLayer() {
        return frame;
    }

    public FrameFuzelThumbnail(CollageTemplate params, Frame frame) {
        super(0, params);
        this.frame = frame;
    }

    @Override
    public final String getBaseName() {
        // The frame's background colour, or 0 without a frame, is the only part of the frame that
        // enters the name.
        int framePadding = frame != null ? frame.backgroundColor : 0;
        int pageBackground = getPageStyle() != null ? getPageStyle().layoutId : 0;
        // For id a, ratio text 1x1, layout 3, colour 0, grid 2 and decor 5, the name is
        // fuzel_a_1x1_3_0_2_5.
        return String.format("fuzel_%s_%s_%d_%d_%d_%d", source.fuzelId, source.aspectRatio.toString(),
                pageBackground, framePadding,
                source.grid.gridVersion, source.decorVersion);
    }

    public static final class FrameFuzelRenderer extends FuzelThumbnailRenderer {
        protected Frame frame;

        public FrameFuzelRenderer(FuzelThumbnail thumb, CollageTemplate params, Frame frame,
                                  ImageRequest options, TaskHost listener) {
            super(thumb, params, options, listener);
            this.frame = frame;
        }

        @Override
        protected final float getScaleFactor() {
            // Takes the scale from the frame when there is one; a null frame renders unscaled.
            return frame != null ? frame.defaultScale : 1f;
        }

        @Override
        protected final Frame getFrameLayer() {
            return frame;
        }
    }

    public static final class FrameFuzelDirectRenderer extends NewFuzelThumbnailRenderer {
        protected Frame frame;

        public FrameFuzelDirectRenderer(FuzelThumbnail thumb, CollageTemplate params, Frame frame,
                                  ImageRequest options, TaskHost listener) {
            super(thumb, params, options, listener);
            this.frame = frame;
        }

        @Override
        protected final float getScaleFactor() {
            return frame != null ? frame.defaultScale : 1f;
        }

        @Override
        protected final Frame getFrameLayer() {
            return frame;
        }
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost listener) {
        // Both renderers receive the same thumbnail, template, frame and request; only the feature
        // switch decides between them.
        return Features.directRendering ?
                new FrameFuzelDirectRenderer(this, source, frame, options, listener) :
        new FrameFuzelRenderer(this, source, frame, options, listener);
    }

}
