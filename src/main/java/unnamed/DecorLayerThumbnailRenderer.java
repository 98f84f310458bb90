/*
 * Draws a decor layer thumbnail, made of stickers and style labels, into the target bitmap. load
 * turns the rounded bounds size into request options and first tries the caches through
 * loadBitmap. On a miss, isCacheAllowed picks between two paths. renderWithCache draws the items
 * into a pooled bitmap, stores it in the disk and memory caches, then draws it onto the target.
 * renderDirect draws the items straight onto the target. In both paths each item is dispatched by
 * type: stickers go through renderSticker, and labels are loaded synchronously by
 * prepareStyleLabel, then drawn rotated. Cancellation is checked after every item.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.photo.thumbnails.DecorItemThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.DecorLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.StickerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.StyleLabelThumbnail;

public class DecorLayerThumbnailRenderer extends ScaledPhotoItem {

    /**
     * Read once when the class loads; every debug log call in this class is guarded by it.
     */
    private static final boolean loggingEnabled = DebugFlags.enabled;

    /**
     * The same object handed to the superclass, kept here with its specific type so its items list
     * can be walked.
     */
    protected DecorLayerThumbnail decorLayer;
    /**
     * Built on the same TaskHost as the renderer; prepareStyleLabel uses it to load label bitmaps
     * synchronously.
     */
    protected SharedBitmapLoader decorHelper;
    /**
     * Pooled bitmap that renderWithCache draws into and then hands to the disk and memory caches.
     */
    protected Bitmap cachedBitmap;

    public DecorLayerThumbnailRenderer(Bitmap bitmap,
                                       RectF bounds,
                                       float scale,
                                       DecorLayerThumbnail object,
                                       ImageRequest options,
                                       TaskHost processor, SizeF thumbnailSize, RectF thumbnailBounds) {
        super(bitmap, bounds, scale, object, options, processor, thumbnailSize, thumbnailBounds);


        this.decorLayer = object;
        decorHelper = new SharedBitmapLoader(processor);
        // Replaces the inherited paint so scaled and rotated item bitmaps are drawn with
        // anti-aliasing, dithering and bitmap filtering.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected final BitmapPool getBitmapPool() {
        // A pool exists only when params implements EffectProvider; otherwise there is no pool and
        // the method returns null.
        if (params instanceof EffectProvider) {
            EffectProvider effectProvider = (EffectProvider) params;
            return effectProvider != null
                ? effectProvider.getDecorLayerThumbnailPool()
                : null;
        }
        return null;
    }

    @Override
    protected final CacheLayers getLoader() {
        // Like getBitmapPool, this returns the decor-layer caches only when params is an
        // EffectProvider, and null otherwise.
        if (params instanceof EffectProvider) {
            return ((EffectProvider) params).getDecorLayerThumbnailCaches();
        }
        return null;
    }

    @Override
    protected final String getTag() {
        // Used as the log tag for every debug message this renderer writes.
        return "SeqDecorLayerThumbnailRenderer";
    }



    /**
     * Always returns null; the result is drawn into bitmap as a side effect. A cache hit, or a
     * render stopped by cancellation, skips finishTiming, so only completed fresh renders are
     * timed. Bounds of 100.4 x 50.6 round to a 100 x 51 request.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Object load(CancelableTask task) throws Exception {
        startTiming();

        Canvas canvas = new Canvas(bitmap);
        int imageWidth = Math.round(bounds.width());
        int imageHeight = Math.round(bounds.height());
        SizeF layerSize = new SizeF(imageWidth, imageHeight);
        ImageRequest transformOptions = buildOptions(imageWidth, imageHeight, layerSize);
        BitmapEntry cache = loadBitmap(task, transformOptions);

        if (cache != null) {
            drawFromCache(task, cache, canvas, transformOptions);

        } else if (isCacheAllowed()
            ? renderWithCache(task, canvas, bounds2, transformOptions)
            : renderDirect(task, canvas, bounds2)) {

            finishTiming();
        }

        return null;
    }

    /**
     * Returns false when cancelled and true after a full render. The render entry is released on
     * cancellation, on an exception, and after caching, so the caller never owns it.
     */
    protected boolean renderWithCache(CancelableTask cancelable, Canvas canvas,
                                      RectF contentRect, ImageRequest options) throws Exception {

        BitmapEntry resource = obtainBitmap(getBitmapPool(), describeCacheId(options), options.width, options.height);
        cachedBitmap = resource.bitmap;
        // Clears the pooled bitmap so the render starts fully transparent, whatever the entry held
        // before.
        cachedBitmap.eraseColor(Color.TRANSPARENT);
        Canvas cacheCanvas = new Canvas(cachedBitmap);

        try {
        for (DecorItemThumbnail o : decorLayer.items) {
            // Items are drawn in the cache bitmap's own coordinates, so the rect keeps the bounds'
            // size but starts at the origin. For example, bounds (20,30,120,80) give rect
            // (0,0,100,50).
            RectF rect = new RectF(0, 0, bounds.right - bounds.left, bounds.bottom - bounds.top);

            if (o instanceof StickerThumbnail) {
                renderSticker(cancelable, cachedBitmap, (StickerThumbnail) o, rect, contentRect);

            } else if (o instanceof StyleLabelThumbnail) {
                DecorLayerThumbnail.LayerItemLoader result =
                    prepareStyleLabel((StyleLabelThumbnail) o, rect, contentRect);
                Bitmap bitmap2 = result.getBitmap();
                RectF b = result.getLabelBounds();
                // The label is drawn at the bounds the loader computed, rotated by the item's
                // rotation. finish is called only after the bitmap has been drawn.
                RotatedBitmapRenderer.drawRotatedBitmap(cacheCanvas, bitmap2, b, (float) o.getRotation(), paint);
                result.finish();
            }

            // Checking after each item means at most one item's work is wasted once the task is
            // cancelled. Returning false keeps load from calling finishTiming.
            if (cancelable.isCancelled()) {
                recycleAll(resource);
                return false;
            }
        }
        } catch (Exception e) {
            // Releases the pooled entry before rethrowing, so a failing item does not leave it
            // held.
            recycleAll(resource);
            throw e;
        }

        // Scales the whole cache bitmap into bounds on the target canvas.
        canvas.drawBitmap(cachedBitmap, null, bounds, paint);
        if (writeDiskBitmap(photo, options, cachedBitmap) && loggingEnabled)
            Crashlytics.log(Log.DEBUG, getTag(),
                "Put DecorLayerThumbnail bitmap to disk cache: " + describeCacheId(options));

        // putBitmap may return null. In that case the pool entry itself is released below, so
        // exactly one entry is passed to recycleAll either way.
        BitmapEntry result = putBitmap(photo, options, cachedBitmap);
        if (result != null) {

            if (loggingEnabled)
                Crashlytics.log(Log.DEBUG, getTag(),
                    "Put DecorLayerThumbnail bitmap to mem cache: " + describeCacheId(options));
        } else {
            result = resource;
        }

        recycleAll(result);
        return true;
    }

    /**
     * Uses bounds itself as the item rect, so items land at the layer's real position on the
     * target. No intermediate bitmap is involved, so nothing needs releasing on cancellation.
     */
    private boolean renderDirect(CancelableTask task, Canvas canvas, RectF contentRect) throws Exception {
        for (DecorItemThumbnail o : decorLayer.items) {
            if (o instanceof StickerThumbnail) {
                renderSticker(task, bitmap, (StickerThumbnail) o, bounds, contentRect);

            } else if (o instanceof StyleLabelThumbnail) {
                DecorLayerThumbnail.LayerItemLoader result =
                    prepareStyleLabel((StyleLabelThumbnail) o, bounds, contentRect);
                Bitmap bitmap1 = result.getBitmap();
                RectF b = result.getLabelBounds();
                RotatedBitmapRenderer.drawRotatedBitmap(canvas, bitmap1, b, (float) o.getRotation(), paint);
                result.finish();
            }

            if (task.isCancelled()) {
                if (loggingEnabled)
                    Crashlytics.log(Log.DEBUG, getTag(),
                        "Canceling DecorLayerThumbnail rendering: " + photo.getBaseName());
                return false;
            }
        }
        return true;
    }

    /**
     * computeRect places the sticker from its size and offsets times getScale, shifted by the
     * top-left of contentRect. The rounded size of that rect becomes the job's request size. The
     * loader is attached to the sticker before the job runs.
     */
    protected final void renderSticker(CancelableTask task, Bitmap bitmap,
                                       StickerThumbnail sticker, RectF rect, RectF contentRect)
        throws Exception {

        RectF bounds2 = PhotoFitUtils.computeRect((float) getScale(),
            (float) sticker.getStickerWidth(), (float) sticker.getStickerHeight(),
            (float) sticker.getOffsetX(), (float) sticker.getOffsetY(),
            contentRect.left, contentRect.top);
        int w = Math.round(bounds2.width());
        int h = Math.round(bounds2.height());
        DecorItemThumbnail.StickerItemRenderer loader =
            new DecorItemThumbnail.StickerItemRenderer(
                sticker, rect, contentRect, targetSize, bitmap);

        sticker.itemLoader = loader;
        loader.setSize(w, h);

        // If cancelled before the job starts, the method returns without drawing; the caller's
        // loop then sees the same cancellation and stops.
        if (task.isCancelled()) {
            if (loggingEnabled)
                Crashlytics.log(Log.DEBUG, getTag(),
                    "Canceling DecorLayerThumbnail rendering: " + photo.getBaseName());
            return;
        }

        // The sticker job draws synchronously into the given bitmap at bounds2 with the sticker's
        // rotation. loader.finish runs only after the job has loaded.
        BitmapJob job = (BitmapJob) sticker.createBitmap(bitmap, bounds2, (float) sticker.getRotation(),
            new ImageRequest(w, h), params);
        job.load(task);
        loader.finish();
    }

    /**
     * The label size comes from rect by truncation, not rounding, so 100.9 becomes 100. The
     * returned loader has already finished loading, and the caller must call finish after drawing
     * its bitmap.
     */
    protected final DecorLayerThumbnail.LayerItemLoader prepareStyleLabel(StyleLabelThumbnail label, RectF rect,
                                                                          RectF contentRect) {
        int w1 = (int) rect.width();
        int h1 = (int) rect.height();

        // Opacity is set from getScale before the loader is built.
        label.opacity = (float) getScale();

        DecorItemThumbnail.ItemThumbnailLoader labelLoader =
            new DecorItemThumbnail.ItemThumbnailLoader(label, rect, contentRect, targetSize);

        label.itemLoader = labelLoader;

        labelLoader.setSize(w1, h1);

        DecorLayerThumbnail.LayerItemLoader result = new DecorLayerThumbnail.LayerItemLoader(labelLoader);
        decorHelper.loadSynchronously(result, label, new ImageRequest(w1, h1));
        return result;
    }

    /**
     * Returns the source's bitmapRenderer when its transform is a RendererSet, and null for any
     * other transform.
     */
    @Override
    public final PaintHolder createCallback(final DataSource source) {
        if (!(source.getTransform() instanceof RendererSet)) {
            return null;
        }
        RendererSet rendererSet = (RendererSet) source.getTransform();
        return rendererSet != null ? rendererSet.bitmapRenderer : null;
    }

}
