/*
 * Renders every sticker and label of a decor layer into one transparent bitmap and caches the
 * result. The constructor turns the layer's positionables into sticker or label items and drops
 * any other kind. The base name, built from the crop or template aspect ratio and the decor
 * version, keys the cache. On a cache miss, DecorLayerRenderer.load takes a pooled bitmap, clears
 * it and walks the items in order. Stickers draw themselves straight onto the bitmap through
 * StickerItemRenderer, while each label is loaded into its own bitmap via LayerItemLoader and then
 * drawn rotated at its computed bounds. Cancellation is checked after each item, and the finished
 * bitmap goes to the memory and disk caches.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.Thumbnail;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AspectRatio;
import unnamed.SharedBitmapLoader;
import unnamed.BitmapPool;
import unnamed.CacheLayers;
import unnamed.BitmapEntry;
import unnamed.PaintHolder;
import unnamed.CancelableTask;
import unnamed.CachedBitmapRenderer;
import unnamed.CollageTemplate;
import unnamed.DataSource;
import unnamed.ImageRequest;
import unnamed.EffectProvider;
import unnamed.PhotoFitUtils;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.LabelFit;
import unnamed.Positionable;
import unnamed.RendererSet;
import unnamed.RenderListener;
import unnamed.RotatedBitmapRenderer;
import unnamed.SizeF;
import unnamed.LabelTextItem;
import unnamed.BitmapJob;
import unnamed.TraceConfig;

public class DecorLayerThumbnail extends Thumbnail {

    private static final boolean debug = TraceConfig.enabled;

    private CollageTemplate layerParams;
    private SizeF size;
    private RectF bounds;
    /**
     * Filled once in the constructor in the same order as the positionables, which is also the
     * painting order, so later items cover earlier ones.
     */
    public List<DecorItemThumbnail> items;

    public DecorLayerThumbnail(long version, List<Positionable> items, SizeF size, RectF bounds, CollageTemplate layerParams) {
        // A null key goes to the base class; the hashed path here comes from getBaseName instead.
        super(null, version);
        this.layerParams = layerParams;
        this.size = size;
        this.bounds = bounds;
        this.items = new ArrayList<>();
        for (Positionable pos : items) {
            // Only stickers and text labels become items; any other positionable is skipped
            // without notice.
            if (pos instanceof Sticker) {
                this.items.add(new StickerThumbnail((Sticker)pos));
            } else if (pos instanceof LabelTextItem) {
                this.items.add(new StyleLabelThumbnail((LabelTextItem) pos));
            }
        }
    }

    public DecorLayerThumbnail(long version, List<Positionable> items, SizeF size,
                               RectF bounds, CollageTemplate layerParams, AspectRatio cropSize) {
        this(version, items, size, bounds, layerParams);
        // cropSize is inherited; when it is set, it replaces the template's aspect ratio in
        // getBaseName.
        this.cropSize = cropSize;
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost listener) {
        return new DecorLayerRenderer(this, options, listener, size, bounds);
    }

    @Override
    public final Loader<BitmapEntry> createBitmap(Bitmap bmp, RectF rect,
                                              float angle,
                                          ImageRequest options,
                                          TaskHost listener) throws Exception {
        // Unlike createTask, this hands the target bitmap, rectangle and angle to the
        // DecorLayerRenderer in the unnamed package.
        return new unnamed.DecorLayerRenderer(
                bmp, rect, angle, this, options, listener, size, bounds);
    }

    @Override
    public final String getHashedPath() {
        return getBaseName();
    }

    @Override
    public final String getBaseName() {
        // With no crop, an aspect ratio whose text is 3x4 and decor version 7, this gives
        // decor_3x4_7; the items themselves never enter the name, so layers with equal ratio and
        // version share it.
        return String.format("decor_%s_%d",
                (cropSize != null ? cropSize.toString() : layerParams.aspectRatio.toString()),
                layerParams.decorVersion);
    }

    /**
     * Receives a label's rendered bitmap from the shared loader and pairs it with the item's
     * ItemThumbnailLoader, whose destination rectangle and target size place the label on the
     * layer.
     */
    public final static class LayerItemLoader extends RenderListener {
        private AtomicBoolean finished = new AtomicBoolean(false);

        private DecorItemThumbnail.ItemThumbnailLoader itemPainter;

        public LayerItemLoader(DecorItemThumbnail.ItemThumbnailLoader painter) {
            itemPainter = painter;
        }

        @Override
        public final void onLoadFailed(String key, int bitmapSize, Throwable e) {
            finished.set(true);
        }

        @Override
        public final void onBitmapEntryLoaded(String key, int bitmapSize, SizeF size, BitmapEntry entry) {
            this.entry = entry;
            finished.set(true);
        }

        @Override
        public final void releaseEntry() {
            super.releaseEntry();
            // Also releases whatever entry the wrapped item loader still holds, so one call frees
            // both.
            if (itemPainter != null) itemPainter.releaseEntry();
        }

        public final Bitmap getBitmap() {
            return this.entry != null ? this.entry.bitmap : null;
        }

        /**
         * Called once the label bitmap has been drawn: marks the load done and releases its
         * entries, so getBitmap must not be used afterwards.
         */
        public final void finish() {
            finished.set(true);
            releaseEntry();
        }

        public final RectF getLabelBounds() {
            // Stays an empty rectangle for any item that is not a StyleLabelThumbnail.
            RectF result = new RectF(0, 0, 0, 0);

            if (itemPainter.item instanceof StyleLabelThumbnail) {
                StyleLabelThumbnail label = (StyleLabelThumbnail)itemPainter.item;

                LabelTextItem style = label.labelStyle;
                float opacity = label.opacity;
                RectF rect = itemPainter.dstRect;

                // Uses the same tighter-axis scale as stickers: a 400x300 dstRect against an
                // 800x900 target gives min(0.5, 0.333) = 0.333.
                float scale = Math.min(rect.width() / (float) itemPainter.targetSize.width,
                        rect.height() / (float) itemPainter.targetSize.height);
                // The label's position is taken as its centre in layout units, scaled to pixels.
                float w = (float) style.getPositionX() * scale;
                float h = scale * (float) style.getPositionY();

                LabelTextItem.LabelParams p = LabelFit.computeLayout(style, opacity);
                // The layout's paddingTop and paddingRight are used as the label's width and
                // height.
                int labelW = p.paddingTop;
                int labelH = p.paddingRight;
                // With rect.left 10, a scaled x of 100 and a width of 60, the label spans 10 +
                // (100 - 30) = 80 to 140 horizontally.
                float x = rect.left + (w - labelW / 2.0f);
                float y = rect.top + (h - labelH / 2.0f);

                result = new RectF(x, y, x + labelW, y + labelH);
            }

            return result;
        }
    }

    static final class DecorLayerRenderer extends CachedBitmapRenderer {
        private DecorLayerThumbnail layer;
        private SizeF size;
        private RectF bounds;

        private Bitmap bitmap2;
        /**
         * Shared loader used during load to fetch each label's bitmap.
         */
        private SharedBitmapLoader painter;

        public DecorLayerRenderer(DecorLayerThumbnail layer, ImageRequest options, TaskHost listener,
                                  SizeF size, RectF bounds) {
            super(layer, options, listener);
            this.layer = layer;
            this.painter = new SharedBitmapLoader(listener);
            this.size = size;
            this.bounds = bounds;
        }

        @Override
        protected final String getTag() {
            return "DecorLayerThumbRenderer";
        }

        @Override
        public final BitmapPool getBitmapPool() {
            // The pool and the cache layers both come from params only when it implements
            // EffectProvider; otherwise null is returned.
            return params instanceof EffectProvider ?
                    ((EffectProvider)params).getDecorLayerThumbnailPool() : null;
        }

        @Override
        public final CacheLayers getLoader() {
            return params instanceof EffectProvider ?
                    ((EffectProvider)params).getDecorLayerThumbnailCaches() : null;
        }

        @Override
        public final Object load(CancelableTask job) throws Exception {
            startTiming();

            // The cache request uses the requested width and height both as its size and as its
            // target size.
            ImageRequest options = buildOptions(this.options.width, this.options.height,
                    new SizeF(this.options.width, this.options.height));

            BitmapEntry entry = loadBitmap(job, options);
            // A null entry means a cache miss; a hit skips drawing and goes to renderCachedResult.
            if (entry == null) {
                entry = obtainBitmap(getBitmapPool(), describeCacheId(options),
                        options.width, options.height);
                bitmap2 = entry.bitmap;
                // Cleared to transparent before any item is drawn, so areas without items stay
                // see-through.
                bitmap2.eraseColor(Color.TRANSPARENT);

                final Canvas canvas = new Canvas(bitmap2);
                RectF canvasRect = new RectF(0, 0 , bitmap2.getWidth(), bitmap2.getHeight());

                for (DecorItemThumbnail it : layer.items) {
                    if (it instanceof StickerThumbnail) {
                        StickerThumbnail th = (StickerThumbnail)it;
                        // The scale comes from the constructor's bounds and size rather than the
                        // request, so it is the same for every sticker.
                        float scale = (float)Math.min(this.bounds.width() / size.width,
                                this.bounds.height() / size.height);
                        RectF rect = PhotoFitUtils.computeRect(scale,
                                (float) th.getStickerWidth(), (float) th.getStickerHeight(),
                                (float) th.getOffsetX(), (float) th.getOffsetY(),
                                this.bounds.left, this.bounds.top);

                        // The sticker rect's size is rounded to whole pixels and used as its
                        // requested bitmap size.
                        int w = Math.round(rect.width());
                        int h = Math.round(rect.height());

                        RectF bnds = this.bounds;

                        // The sticker renderer gets the whole canvas as its source area and the
                        // layer bounds as its destination, and it draws into bitmap2 directly.
                        DecorItemThumbnail.ItemThumbnailLoader painter =
                                new DecorItemThumbnail.StickerItemRenderer(
                                        th, canvasRect, bnds, size, bitmap2);
                        th.itemLoader = painter;
                        painter.setSize(w, h);

                        // A cancelled job skips this sticker's load; the cancel check after the
                        // item then decides whether to stop.
                        if (job.isCancelled()) {
                            if (debug) Crashlytics.log(Log.DEBUG, "DecorLayerThumbRenderer", "Canceling DecorLayerThumbnail rendering: ");
                        } else {
                            // The item's own bitmap job draws onto bitmap2 at rect with the
                            // sticker's rotation and runs within the current job.
                            BitmapJob futureJob = (BitmapJob) th.createBitmap(bitmap2, rect, (float) th.getRotation(),
                                    new ImageRequest(w, h), params);
                            futureJob.load(job);
                        }
                    } else if (it instanceof StyleLabelThumbnail) {
                        StyleLabelThumbnail th = (StyleLabelThumbnail)it;

                        RectF bnds = this.bounds;
                        // Labels are requested at the full canvas size, truncated to whole pixels.
                        int w = (int)canvasRect.width();
                        int h = (int)canvasRect.height();
                        // opacity is set to the ratio of bounds height to layout height, for
                        // example 300 / 900 = 0.333, before LabelFit reads it in getLabelBounds.
                        th.opacity = (float)(bnds.height() / size.height);

                        DecorItemThumbnail.ItemThumbnailLoader itemLoader =
                                new DecorItemThumbnail.ItemThumbnailLoader(th, canvasRect, bnds, size);
                        th.itemLoader = itemLoader;
                        itemLoader.setSize(w, h);

                        LayerItemLoader layerLoader = new LayerItemLoader(itemLoader);
                        // The label bitmap has to be available by the next line, where it is drawn
                        // rotated at its computed bounds.
                        painter.loadSynchronously(layerLoader, th,
                                new ImageRequest(w, h));
                        RotatedBitmapRenderer.drawRotatedBitmap(canvas, layerLoader.getBitmap(),
                                layerLoader.getLabelBounds(), (float) th.getRotation(), paint);
                        // Frees the label's entry and the item loader's entry once the label is on
                        // the canvas.
                        layerLoader.releaseEntry();
                    }

                    // Checked after each item; when it reports a cancel, null is returned and
                    // bitmap2 never reaches the caches.
                    if (cancelIfRequested(job, new BitmapEntry[] {null, entry})) {
                        return null;
                    }
                }

                // The drawn bitmap replaces entry through the memory cache and is then written to
                // disk; the log runs only when the disk write reports success.
                entry = putToMemCache(options, bitmap2, entry);
                if (writeDiskBitmap(photo, options, bitmap2) && debug) {
                    Crashlytics.log(Log.DEBUG, "DecorLayerThumbRenderer", "Put DecorLayerThumbnail bitmap to disk cache: "
                            + describeCacheId(options));
                }
            } else {
                return renderCachedResult(job, entry, options);
            }

            // Timing is finished only on the freshly rendered path, because the cached path
            // returns earlier.
            finishTiming();

            return entry;
        }

        @Override
        public final PaintHolder createCallback(DataSource job) {
            // Only a RendererSet transform supplies a bitmap renderer; any other transform yields
            // null.
            return job.getTransform() instanceof RendererSet ?
                    ((RendererSet)job.getTransform()).bitmapRenderer : null;
        }
    }

}
