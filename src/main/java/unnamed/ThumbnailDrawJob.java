/*
 * Renders a grid thumbnail made of several molds. load first looks for a cached bitmap; on a miss
 * it paints the background layer, draws each mold through the job its mold thumbnail creates, then
 * applies the outer border mask. When no loading is needed it draws straight into the destination;
 * otherwise it draws into a pooled cache bitmap, copies that into the destination and stores it in
 * the disk and memory caches. One temporary bitmap serves every step, is erased before each use
 * and goes back to the pool at the end or on cancel.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.photo.thumbnails.GridThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.MoldThumbnail;

import java.util.Iterator;

public class ThumbnailDrawJob extends ScaledPhotoItem {

    private static final boolean debugLog = DebugFlags.debug;

    protected CollageLayout layout;
    protected GridThumbnail thumbnail;
    protected SharedBitmapLoader loader;
    protected MaskRenderer maskRenderer;
    protected Bitmap tempBitmap;

    public ThumbnailDrawJob(Bitmap dest, RectF target, float blur, GridThumbnail thumb, CollageLayout layout, ImageRequest idealSizes, TaskHost listener, SizeF cacheSize, RectF cacheBounds) {
        super(dest, target, blur, thumb, idealSizes, listener, cacheSize, cacheBounds);
        this.layout = layout;
        this.thumbnail = thumb;
        loader = new SharedBitmapLoader(listener);
    }

    @Override
    protected final BitmapPool getBitmapPool() {
        // The pool comes only from an EffectProvider; with none, recycleToPool recycles bitmaps
        // outright.
        return !(params instanceof EffectProvider) ? null : ((EffectProvider) params).getGridThumbnailPool();
    }

    @Override
    protected final CacheLayers getLoader() {
        return !(params instanceof EffectProvider) ? null : ((EffectProvider) params).getGridThumbnailCaches();
    }

    @Override
    protected final String getTag() {
        return "SeqGridThumbRenderer";
    }

    @Override
    public final PaintHolder createCallback(DataSource job) {
        return !(job.getTransform() instanceof RendererSet) ? null : ((RendererSet) job.getTransform()).maskRenderer;
    }

    @Override
    public final Object load(CancelableTask job) throws Exception {
        ImageRequest targetSize;
        BitmapPool bitmapPool;
        Canvas destCanvas;
        Canvas imageCanvas;
        MoldThumbnail moldThumb;
        startTiming();
        // Reuses the job's mask renderer when present; its paint is shared by every draw below.
        maskRenderer = (MaskRenderer) createCallback((DataSource) job);
        if (maskRenderer == null) {
            maskRenderer = new MaskRenderer();
        }
        if (bitmap != null) {
            destCanvas = new Canvas(bitmap);
        } else {
            destCanvas = null;
        }
        if (debugLog) {
            Crashlytics.log(Log.DEBUG, "SeqGridThumbRenderer", "Requested size: " + options.width + " " + options.height);
        }
        // The target size depends on the requested options and on the layout's own width and
        // height.
        targetSize = buildOptions(options.width, options.height, new SizeF(layout.width, layout.height));
        BitmapEntry entry1 = loadBitmap(job, targetSize);
        if (entry1 != null) {
            drawFromCache(job, entry1, destCanvas, targetSize);
            return null;
        }
        bitmapPool = getBitmapPool();
        // The temp bitmap matches the target size; a new ARGB_8888 bitmap is made only when the
        // pool has none.
        tempBitmap = getPooledBitmap(bitmapPool, targetSize.width, targetSize.height);
        if (tempBitmap != null) {
            if (debugLog) {
                Crashlytics.log(Log.DEBUG, "SeqGridThumbRenderer", "Reuse a bitmap in BitmapPool for temporary rendering. Bitmap size = " + targetSize.width + ", " + targetSize.height);
            }
        } else {
            if (debugLog) {
                Crashlytics.log(Log.DEBUG, "SeqGridThumbRenderer", "Not reuse a pooled bitmap for temporary rendering. Create a new one");
            }
            tempBitmap = Bitmap.createBitmap(targetSize.width, targetSize.height, Bitmap.Config.ARGB_8888);
        }
        // Render straight into the destination bitmap
        if (!needsLoading()) {
            if (destCanvas == null) {
                destCanvas = new Canvas(bitmap);
            }
            imageCanvas = new Canvas(tempBitmap);
            drawBitmapLayer(destCanvas, tempBitmap);
            // Cancellation is checked after each mold; on cancel the temp bitmap is returned and
            // nothing else is drawn.
            for (MoldThumbnail thumb : thumbnail.getMolds()) {
                drawThumbnail(job, bitmap, destCanvas, tempBitmap, imageCanvas, thumb, bounds);
                if (job.isCancelled()) {
                    if (debugLog) {
                        Crashlytics.log(Log.DEBUG, "SeqGridThumbRenderer", "Canceling GridThumbnail rendering: " + describeCacheId(targetSize));
                    }
                    recycleToPool(tempBitmap);
                    return null;
                }
            }
            drawLayeredBitmap(destCanvas, tempBitmap, imageCanvas, bounds);
            recycleToPool(tempBitmap);
            finishTiming();
            return null;
        }
        // Render into a cache bitmap, then copy it into the destination
        BitmapEntry cacheEntry = obtainBitmap(bitmapPool, describeCacheId(targetSize), targetSize.width, targetSize.height);
        outputBitmap = cacheEntry.bitmap;
        // A pooled bitmap may hold old pixels, so it is cleared to transparent before drawing.
        outputBitmap.eraseColor(0);
        Canvas outputCanvas = new Canvas(outputBitmap);
        Canvas imageCanvas2 = new Canvas(tempBitmap);
        drawBitmapLayer(outputCanvas, tempBitmap);
        Iterator iterator = thumbnail.getMolds().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                drawLayeredBitmap(outputCanvas, tempBitmap, imageCanvas2, bounds);
                if (destCanvas != null) {
                    // The finished cache bitmap is stretched to fill the whole destination.
                    destCanvas.drawBitmap(outputBitmap, null, new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight()), maskRenderer.paint);
                }
                if (writeDiskBitmap(photo, targetSize, outputBitmap)) {
                    if (debugLog) {
                        Crashlytics.log(Log.DEBUG, "SeqGridThumbRenderer", "Put GridThumbnail bitmap to disk cache: " + describeCacheId(targetSize));
                    }
                }
                // The entry returned by putToMemCache is recycled right away.
                putToMemCache(targetSize, outputBitmap, cacheEntry).recycle();
                recycleToPool(tempBitmap);
                finishTiming();
                return null;
            }
            moldThumb = (MoldThumbnail) iterator.next();
            drawThumbnail(job, outputBitmap, outputCanvas, tempBitmap, imageCanvas2, moldThumb, bounds);
            if (job.isCancelled()) {
                break;
            }
        }
        // Reached only by cancellation: the partial cache entry is released instead of being
        // cached.
        recycleAll(new BitmapEntry[]{cacheEntry});
        recycleToPool(tempBitmap);
        return null;
    }

    private void drawBitmapLayer(Canvas dest, Bitmap src) {
        src.eraseColor(0);
        int count;
        maskRenderer.fillSource = layout.background;
        // A pattern background also needs the thumbnail's result bitmap; other backgrounds get
        // null.
        maskRenderer.fillBitmap = (layout.background) instanceof PatternItem ? thumbnail.getResultHolder().bitmap : null;
        maskRenderer.bounds = bounds;
        MaskRenderer.draw(maskRenderer, new Canvas(src));
        count = dest.save(31);
        // The paint is reset and given anti-alias, filter and dither flags, so state left by
        // earlier draws does not affect this copy.
        maskRenderer.paint.reset();
        maskRenderer.paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        dest.drawBitmap(src, 0.0f, 0.0f, (maskRenderer.paint));
        dest.restoreToCount(count);
    }

    private void drawLayeredBitmap(Canvas dest, Bitmap layer, Canvas used, RectF photoDest) {
        layer.eraseColor(0);
        // Scale is the tighter fit of bounds to layout: bounds of 300x200 on a 600x600 layout give
        // 1/3, so a border of 12 becomes an inset of 4; the corner radius is passed unscaled.
        float scale = Math.min(bounds.width() / ((float) layout.width), bounds.height() / ((float) layout.height));
        maskRenderer.fillSource = layout.background;
        maskRenderer.fillBitmap = (layout.background) instanceof PatternItem ? thumbnail.getResultHolder().bitmap : null;
        maskRenderer.bounds = bounds;
        maskRenderer.inset = scale * layout.outerBorderWidth;
        maskRenderer.radiusScale = layout.outerCornerRadius;
        MaskRenderer.drawMasked(maskRenderer, dest, layer, used, photoDest, (this.bounds));
    }

    private void drawThumbnail(CancelableTask job, Bitmap dst, Canvas dstCanvas, Bitmap tempDst, Canvas tempCanvas, MoldThumbnail mold, RectF photoDest) throws Exception {
        tempDst.eraseColor(0);
        // The callback draws on dstCanvas, and in both calls from load tempCanvas wraps tempDst,
        // so whatever computeScale paints on the overlay canvas lands on the same bitmap given to
        // drawCombined.
        MoldThumbRenderer.MoldCallback moldFilter = new MoldThumbRenderer.MoldCallback(mold.mold, dstCanvas, tempDst, tempCanvas);
        moldFilter.setPaint(maskRenderer.paint);
        moldFilter.layout(layout, photoDest);
        // The rect and the request size come from the edges the callback holds after layout.
        RectF rect = new RectF(moldFilter.left, moldFilter.top, moldFilter.right, moldFilter.bottom);
        // The callback is stored on the mold before createBitmap, and the outer job is passed
        // through to load.
        mold.renderState = moldFilter;
        ((BitmapJob) mold.createBitmap(
                dst, rect, 0.0f, new ImageRequest(moldFilter.right - moldFilter.left, moldFilter.bottom - moldFilter.top),
                params
        )).load(job);
    }

    /**
     * Returns a bitmap to the pool when one exists and otherwise recycles it, so the caller must
     * not use it afterwards.
     */
    protected void recycleToPool(Bitmap bitmap) {
        BitmapPool pool = getBitmapPool();
        if (pool != null) {
            pool.put(bitmap);
        } else {
            bitmap.recycle();
        }
    }

    @Override
    public final void release() {
        if (debugLog) {
            Crashlytics.log(Log.DEBUG, "SeqGridThumbRenderer", "Canceling GridThumbnail rendering: " + photo.getBaseName());
        }
        recycleToPool(tempBitmap);
    }
}
