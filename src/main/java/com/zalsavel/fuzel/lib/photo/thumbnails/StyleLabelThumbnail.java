/*
 * Renders a styled label's background for the thumbnail. StyleLabelRenderTask derives per-axis
 * scales from itemLoader's source rect against its target size, and picks a pixel size from
 * itemLoader or the built request. It then passes the background and a scaled request to
 * SharedBitmapLoader.createTask, which targets itemLoader.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.photo.LabelBackground;

import unnamed.BitmapEntry;
import unnamed.SharedBitmapLoader;
import unnamed.BitmapPool;
import unnamed.CancelableTask;
import unnamed.ImageRequest;
import unnamed.LabelTextItem;
import unnamed.Loader;
import unnamed.ScaledBitmapRenderer;
import unnamed.SizeF;
import unnamed.TaskHost;

/**
 * Label thumbnail rendered from a LabelTextItem's background through the thumbnail's itemLoader.
 */
public class StyleLabelThumbnail extends LabelThumbnail {
    /**
     * The same item passed to the superclass constructor.
     */
    public LabelTextItem labelStyle;

    static final class StyleLabelRenderTask extends ScaledBitmapRenderer {
        /**
         * The bitmap, bounds and scale are stored by ScaledBitmapRenderer; the label comes from
         * the thumbnail at load time.
         */
        public StyleLabelRenderTask(Bitmap bitmap, RectF bounds, float paramFloat, StyleLabelThumbnail paramThumbnail,
                          ImageRequest paramRequest, TaskHost host) {
            super(bitmap, bounds, paramFloat, paramThumbnail, paramRequest, host);
        }

        @Override
        protected final BitmapPool getBitmapPool() {
            return null;
        }
        
        @Override
        public final Object load(CancelableTask task) throws Exception {
            startTiming();

            StyleLabelThumbnail thumb = (StyleLabelThumbnail) this.photo;
            // instanceof is false for null, so a thumbnail without a label renders nothing and
            // returns null.
            if (thumb.labelStyle instanceof LabelTextItem) {
                LabelTextItem label = (LabelTextItem) thumb.labelStyle;

                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "StyleLabelThumbnail", "Requested size: " + this.options.width + " "
                            + this.options.height);
                }
                final ImageRequest renderRequest = buildOptions(this.options.width, this.options.height,
                        new SizeF(this.options.width, this.options.height));

                LabelBackground item = label.background;
                // Example: a source rect 300 wide against a target 150 wide gives scaleX 2.0; the
                // height gives scaleY the same way.
                double scaleX = thumb.itemLoader.srcRect.width() / thumb.itemLoader.targetSize.width;
                double scaleY = thumb.itemLoader.srcRect.height() / thumb.itemLoader.targetSize.height;

                SharedBitmapLoader bitmapLoader = new SharedBitmapLoader(this.params);
                DecorItemThumbnail.ItemThumbnailLoader loaderRes = thumb.itemLoader;
                SizeF size = loaderRes.getSize();
                // Uses itemLoader's size unless it is null or empty; then the built request's size
                // is used, rounded half up below.
                if(size == null || size.isEmpty())
                    size = new SizeF(renderRequest.width, renderRequest.height);

                int reqWidth = (int) Math.round(size.width);
                int reqHeight = (int) Math.round(size.height);

                // Unlike the sticker tasks, this request also carries the two scale factors.
                ImageRequest imageRequest = new ImageRequest(reqWidth, reqHeight, scaleX, scaleY);
                if (SharedBitmapLoader.DEBUG) {
                    Log.d("BitmapLoader", "Sync Loading bitmaps for label " + item.getId());
                }
                // Renders into loaderRes, which is thumb.itemLoader. load() returns null on every
                // path, so the output is read from itemLoader.
                bitmapLoader.createTask(loaderRes, item, imageRequest, false);

                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "StyleLabelThumbnail", "Finish rendering styled label thumbnail.");
                }
            }

            return null;
        }
    }

    public StyleLabelThumbnail(LabelTextItem item) {
        super(null, 0, item);
        labelStyle = item;
    }

    @Override
    public final Loader<BitmapEntry> createBitmap(Bitmap bitmap, RectF bounds, float scale, ImageRequest request, TaskHost host)
            throws Exception {
        // Returns a new render task holding this thumbnail, so load() reads labelStyle and
        // itemLoader as they are when it runs.
        return new StyleLabelRenderTask(bitmap, bounds, scale, this, request, host);
    }
}
