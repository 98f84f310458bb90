/*
 * Renders a collage grid thumbnail in three steps: the grid background, then each cell's content
 * through its MoldThumbnail, then an outer masked border. GridThumbnail builds one MoldThumbnail
 * per grid cell. It either hands the whole render to GridRenderer, or scales the molds into a
 * caller's target rectangle through createBitmap. GridRenderer checks the caches first. On a miss
 * it draws into a pooled destination bitmap with the help of a scratch bitmap, then stores the
 * result in memory and on disk. The molds' scale, offset and render state are shared, and each
 * path overwrites them before drawing.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.Thumbnail;
import com.zalsavel.fuzel.lib.photo.Pattern;

import java.util.ArrayList;
import java.util.List;

import unnamed.Background;
import unnamed.BitmapEntry;
import unnamed.BitmapJob;
import unnamed.SharedBitmapLoader;
import unnamed.BitmapPool;
import unnamed.CacheLayers;
import unnamed.CachedBitmapRenderer;
import unnamed.CancelableTask;
import unnamed.CollageTemplate;
import unnamed.CollageLayout;
import unnamed.DataSource;
import unnamed.EffectProvider;
import unnamed.GridBitmapDrawJob;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.MaskRenderer;
import unnamed.Mold;
import unnamed.MoldThumbRenderer;
import unnamed.PaintHolder;
import unnamed.PatternItem;
import unnamed.RendererSet;
import unnamed.SizeF;
import unnamed.TaskHost;
import unnamed.TraceConfig;
import unnamed.ValueHolder;

public class GridThumbnail extends Thumbnail {
    private static final boolean DEBUG = TraceConfig.enabled;
    /**
     * One MoldThumbnail per grid cell, in the order of source.grid.cells.
     */
    protected List<MoldThumbnail> molds;
    protected CollageTemplate source;
    /**
     * Receives the loaded fill pattern; GridRenderer reads its bitmap when the background is a
     * PatternItem.
     */
    protected FuzelThumbnail.FuzelThumbnailResult resultHolder;
    /**
     * Offset applied to the bounds of the outer border mask; defaults to (0, 0).
     */
    protected Point origin;

    protected boolean cached;

    public GridThumbnail(long id, CollageTemplate source, FuzelThumbnail.FuzelThumbnailResult resultHolder, Point origin, boolean cached) {
        super(null, id);

        this.source = source;
        this.molds = new ArrayList<>();

        for (Mold mold : this.source.grid.cells) {
            MoldThumbnail thumb = new MoldThumbnail(mold);
            molds.add(thumb);
        }

        // Null arguments are replaced with an empty result holder and the origin (0, 0).
        this.resultHolder = resultHolder == null ? new FuzelThumbnail.FuzelThumbnailResult() : resultHolder;
        this.origin = origin == null ? new Point(0.0, 0.0) : origin;
        this.cached = cached;
    }

    /**
     * Passes the same holder to every mold as well as to the grid itself.
     */
    @Override
    public final void setLoader(ValueHolder holder) {
        super.setLoader(holder);
        for (MoldThumbnail mold : molds) {
            mold.setLoader(holder);
        }
    }

    public final FuzelThumbnail.FuzelThumbnailResult getResultHolder() {
        return resultHolder;
    }

    public final List<MoldThumbnail> getMolds() {
        return molds;
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost context) {
        return new GridRenderer(this, source.grid, options, context);
    }

    /**
     * Scales every mold from grid units into bounds and shifts each to the bounds' top-left before
     * GridBitmapDrawJob draws them; a 200-wide target for a 400-wide grid gives scaleX 0.5.
     */
    @Override
    public final Loader<BitmapEntry> createBitmap(Bitmap target, RectF bounds,
                                                  float opacity, ImageRequest options, TaskHost context) throws Exception {
        CollageLayout grid = source.grid;

        float scaleX = bounds.width() / grid.width;
        float scaleY = bounds.height() / grid.height;

        for (MoldThumbnail mold : molds) {
            mold.setScale(scaleX, scaleY);
            mold.setOffset(bounds.left, bounds.top);
        }

        SizeF originalSize = new SizeF(grid.width, grid.height);
        return new GridBitmapDrawJob(target, bounds, opacity, this, source.grid,
                options, context, originalSize, bounds);
    }

    @Override
    public final String getHashedPath() {
        return getBaseName();
    }

    /**
     * The key is built from the template id, aspect ratio, layout id and grid version; neither the
     * background nor the origin is part of it.
     */
    @Override
    public final String getBaseName() {
        return String.format("grid_%s_%s_%d_%d",
                source.fuzelId, source.aspectRatio.toString(),
                source.grid.layout.layoutId, source.grid.gridVersion);
    }

    /**
     * Cached renderer for a whole grid thumbnail. It keeps the destination and scratch bitmaps in
     * fields so that cancelIfRequested can release the scratch bitmap.
     */
    public static final class GridRenderer extends CachedBitmapRenderer {
        protected CollageLayout grid;
        protected Bitmap targetBitmap;
        protected Bitmap tempBitmap;
        protected SharedBitmapLoader bitmapLoader;
        /**
         * Draws the background and border masks; its paint is also handed to each mold's callback.
         */
        protected MaskRenderer maskRenderer;

        protected GridThumbnail gridThumbnail;

        public GridRenderer(GridThumbnail thumbnail, CollageLayout grid, ImageRequest options,
                            TaskHost context) {
            super(thumbnail, options, context);
            this.grid = grid;
            this.gridThumbnail = thumbnail;
            this.bitmapLoader = new SharedBitmapLoader(context);
        }

        @Override
        protected final BitmapPool getBitmapPool() {
            return params instanceof EffectProvider ?
                    ((EffectProvider) params).getGridThumbnailPool() : null;
        }

        @Override
        protected final CacheLayers getLoader() {
            return params instanceof EffectProvider ?
                    ((EffectProvider) params).getGridThumbnailCaches() : null;
        }

        @Override
        protected final PaintHolder createCallback(DataSource cancelObject) {
            return cancelObject.getTransform() instanceof RendererSet ?
                    ((RendererSet) cancelObject.getTransform()).maskRenderer : null;
        }

        /**
         * Returns the cached entry when one is found. Otherwise it renders the background, the
         * cells and the border in that order and caches the result.
         */
        @Override
        public final Object load(CancelableTask cancel_holder) throws Exception {
            startTiming();

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "GridThumbnail", "Requested size: " + options.width + " " + options.height);
            }

            // The grid's own size is used as the source size for the request.
            ImageRequest request = buildOptions(options.width, options.height,
                    new SizeF(grid.width, grid.height));

            BitmapEntry cachedBitmapEntry = loadBitmap(cancel_holder, request);

            if (cachedBitmapEntry != null) {
                return renderCachedResult(cancel_holder, cachedBitmapEntry, request);
            }

            // Uses the RendererSet's mask renderer when the data source has one, and a fresh one
            // otherwise.
            maskRenderer = (MaskRenderer) createCallback((DataSource) cancel_holder);
            if (maskRenderer == null) {
                maskRenderer = new MaskRenderer();
            }

            BitmapPool bitmapPool = getBitmapPool();

            final BitmapEntry destBitmapEntry = obtainBitmap(bitmapPool, describeCacheId(request),
                    request.width, request.height);
            targetBitmap = destBitmapEntry.bitmap;
            targetBitmap.eraseColor(Color.TRANSPARENT);

            Canvas destCanvas = new Canvas(targetBitmap);

            // The scratch bitmap comes from the pool when possible; otherwise a new ARGB_8888
            // bitmap of the request size is created.
            tempBitmap = bitmapPool != null
                    ? bitmapPool.obtain(request.width, request.height, true) : null;
            if (tempBitmap != null) {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "GridThumbnail", "Reuse a bitmap in BitmapPool for temporary rendering" +
                            ". Bitmap size = " + request.width + ", " + request.height);
                }
            } else {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "GridThumbnail", "Not reuse a pooled bitmap for temporary rendering." +
                            " Create a new one");
                }
                tempBitmap = Bitmap.createBitmap(request.width, request.height, Bitmap.Config.ARGB_8888);
            }

            Background fill = grid.background;
            // The pattern scale fits the grid into the target and then halves it: a 600x400 target
            // for a 300x200 grid gives 2, then 1.
            if (fill instanceof PatternItem) {
                Pattern pattern = ((PatternItem) fill).pattern;
                float scale = Math.min(targetBitmap.getWidth() / grid.width,
                        targetBitmap.getHeight() / grid.height);
                scale = scale / 2.0f;

                ImageRequest fillOptions = new ImageRequest(-1, -1);
                fillOptions.scaleX = scale;
                fillOptions.scaleY = scale;
                fillOptions.quality = 3;
                // Loads into the grid's result holder, whose bitmap the fill steps below read.
                bitmapLoader.loadPatternSync(gridThumbnail.getResultHolder(), pattern, fillOptions);
            }

            Canvas tempCanvas = new Canvas(tempBitmap);
            tempBitmap.eraseColor(Color.TRANSPARENT);
            // Background pass: the fill covers the whole canvas with no inset and is drawn into
            // the scratch bitmap.
            maskRenderer.fillSource = grid.background;
            maskRenderer.fillBitmap = grid.background instanceof PatternItem ? gridThumbnail.getResultHolder().bitmap : null;
            maskRenderer.bounds = new RectF(0.0f, 0.0f, 0.0f + destCanvas.getWidth(),
                    0.0f + destCanvas.getHeight());
            // The saved state is restored right after the background is copied, so the cells draw
            // on an unchanged canvas.
            int saveCount = destCanvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);


            Paint paint = maskRenderer.paint;
            MaskRenderer.draw(maskRenderer, new Canvas(tempBitmap));
            // Resets the shared paint to plain anti-aliased, filtered, dithered drawing before the
            // copy, dropping whatever MaskRenderer.draw left on it.
            paint.reset();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            destCanvas.drawBitmap(tempBitmap, 0.0f, 0.0f, paint);
            destCanvas.restoreToCount(saveCount);

            // Cells are drawn one at a time; a cancel after any cell releases the destination and
            // scratch bitmaps and returns null.
            for (MoldThumbnail moldThumb : gridThumbnail.getMolds()) {
                drawTempMask(cancel_holder, moldThumb,
                        targetBitmap, tempBitmap, destCanvas, tempCanvas);
                if (cancelIfRequested(cancel_holder, cachedBitmapEntry, destBitmapEntry)) {
                    return null;
                }
            }

            // Border pass: the cleared scratch bitmap and the fill are masked onto the destination
            // with bounds shifted by origin and an inset scaled from grid units. A scale of 2 with
            // a border width of 5 gives an inset of 10.
            tempBitmap.eraseColor(Color.TRANSPARENT);
            float scaleDiff = Math.min(destCanvas.getWidth() / grid.width,
                    destCanvas.getHeight() / grid.height);
            Background fill2 = grid.background;
            Point offset = gridThumbnail.origin;

            maskRenderer.fillSource = fill2;
            maskRenderer.fillBitmap = fill2 instanceof PatternItem ? gridThumbnail.getResultHolder().bitmap : null;
            maskRenderer.bounds = new RectF(
                    (float) offset.coordX, (float) offset.coordY,
                    (float) offset.coordX + destCanvas.getWidth(),
                    (float) offset.coordY + destCanvas.getHeight());
            maskRenderer.inset = scaleDiff * grid.outerBorderWidth;
            maskRenderer.radiusScale = grid.outerCornerRadius;
            RectF rect = new RectF(0.0f, 0.0f, tempBitmap.getWidth(), tempBitmap.getHeight());
            MaskRenderer.drawMasked(maskRenderer, destCanvas,
                    tempBitmap, tempCanvas, rect, rect);

            // The scratch bitmap goes back to the pool, or is recycled when there is no pool,
            // before the result is cached.
            recycleTempBitmap(tempBitmap);

            BitmapEntry cacheEntry = putToMemCache(request, this.targetBitmap, destBitmapEntry);

            // Writes the finished bitmap to disk; the log line runs only when the write succeeds
            // and tracing is on.
            if (writeDiskBitmap(this.photo, request, this.targetBitmap) && DEBUG) {
                Crashlytics.log(Log.DEBUG, "GridThumbnail", "Put GridThumbnail bitmap to disk cache: "
                        + describeCacheId(request));
            }

            finishTiming();

            return cacheEntry;
        }

        /**
         * Renders one cell. It clears the bitmap passed as srcBitmap and lays out the mold's
         * callback against the grid, scaled to the first bitmap's size. It stores that callback as
         * the mold's render state, then has the mold draw into the first bitmap within the
         * callback's pixel rectangle. load passes the destination first and the scratch bitmap
         * second.
         */
        private void drawTempMask(CancelableTask cancel, MoldThumbnail thumb, Bitmap tempBitmap,
                                  Bitmap srcBitmap, Canvas destCanvas, Canvas tempCanvas) throws Exception {
            srcBitmap.eraseColor(Color.TRANSPARENT);
            RectF destRect = new RectF(0.0f, 0.0f, tempBitmap.getWidth(), tempBitmap.getHeight());

            MoldThumbRenderer.MoldCallback callback = new MoldThumbRenderer.MoldCallback(
                    thumb.mold, destCanvas, srcBitmap, tempCanvas);
            callback.setPaint(maskRenderer.paint);
            callback.layout(grid, destRect);
            RectF bounds = new RectF(callback.left, callback.top, callback.right, callback.bottom);

            thumb.renderState = callback;
            // Scale and offset are reset for this render, overwriting any values createBitmap set
            // on the shared molds.
            thumb.setScale(destRect.width() / grid.width, destRect.height() / grid.height);
            thumb.setOffset(0.0f, 0.0f);

            // The request size is the callback's laid-out rectangle; left 10 and right 110 give a
            // width of 100.
            int destWidth = callback.right - callback.left;
            int destHeight = callback.bottom - callback.top;
            ImageRequest request = new ImageRequest(destWidth, destHeight);
            BitmapJob destRenderer = (BitmapJob) thumb.createBitmap(tempBitmap,
                    bounds, 0.0f, request, params);
            destRenderer.load(cancel);
        }

        /**
         * On cancel, recycles the given entries and the scratch bitmap and returns true; otherwise
         * it changes nothing.
         */
        @Override
        protected final boolean cancelIfRequested(CancelableTask cancel, BitmapEntry... entries) {
            boolean result = false;

            if (cancel.isCancelled()) {
                recycleAll(entries);
                recycleTempBitmap(tempBitmap);
                result = true;
            }

            return result;
        }

        /**
         * Returns the bitmap to the pool when there is one, and recycles it otherwise.
         */
        private void recycleTempBitmap(Bitmap bitmap) {
            BitmapPool pool = getBitmapPool();
            if (pool != null) {
                pool.put(bitmap);
            } else {
                bitmap.recycle();
            }
        }
    }
}
