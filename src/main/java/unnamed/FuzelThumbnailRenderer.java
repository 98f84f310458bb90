/*
 * Renders a whole collage thumbnail into one pooled bitmap. The steps run in order: pattern
 * background, frame layers below the photo layer, the photo grid, frame layers above it, the decor
 * layer, and a corner logo when photo.index is above 0. Each layer is drawn by a nested thumbnail
 * job. buildOptions computes the layout and sets fuzelLayout, thumbWidth, thumbHeight and scale,
 * which renderFuzel reads afterwards, so it must run first. A cache hit returns early. Between
 * stages cancellation is checked, and recycleAll also releases fuzelRenderCache, the pattern
 * bitmap shared with the frame and grid jobs. The finished bitmap is put in the memory cache and
 * written to disk.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.thumbnails.DecorLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.FrameLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.GridThumbnail;

public class FuzelThumbnailRenderer extends CachedBitmapRenderer {

    private static final boolean loggingEnabled = DebugFlags.enabled;

    /**
     * Replaced from the photo each time setPhoto is called.
     */
    protected CollageTemplate fuzelSource;
    protected SharedBitmapLoader decorHelper;

    /**
     * Inner and outer rects from the last buildOptions call, in unscaled layout units.
     */
    protected PhotoBounds fuzelLayout;

    /**
     * Holds the loaded pattern bitmap, which is passed to the frame and grid jobs. recycleAll
     * releases its entry.
     */
    protected FuzelThumbnail.FuzelThumbnailResult fuzelRenderCache;

    protected int thumbWidth;
    protected int thumbHeight;

    /**
     * Ratio of the fitted thumbnail width to the inner layout width, set by buildOptions.
     */
    protected float scale;
    /**
     * Outer width after scaling, divided by the grid width; set in renderFuzel and passed to the
     * frame job.
     */
    protected float fitScale;
    static String logTag = "SeqFuzelThumbRenderer";

    public FuzelThumbnailRenderer(FuzelThumbnail image, CollageTemplate fuzel,
                                  ImageRequest options, TaskHost processor) {
        super(image, options, processor);

        this.fuzelSource = fuzel;
        decorHelper = new SharedBitmapLoader(processor);
        fuzelRenderCache = new FuzelThumbnail.FuzelThumbnailResult();
    }

    @Override
    protected final BitmapPool getBitmapPool() {
        if (params instanceof EffectProvider) {
            EffectProvider effectProvider = (EffectProvider) params;
            return effectProvider != null
                ? effectProvider.getMoldThumbnailPool()
                : null;
        }
        return null;
    }

    @Override
    protected final CacheLayers getLoader() {
        if (params instanceof EffectProvider) {
            return ((EffectProvider) params).getMoldThumbnailCaches();
        }
        return null;
    }

    protected final CollageLayout getPrimaryLayer() {
        return fuzelSource.grid;
    }

    protected Frame getFrameLayer() {
        return fuzelSource.frame;
    }

    protected float getScaleFactor() {
        return fuzelSource.frameScale;
    }

    @Override
    protected String getTag() {
        return logTag;
    }

    /**
     * First fits the request to the template's aspect ratio and computes the layout with the
     * frame's default scale. It then refits the request to the inner rect's own aspect. scale is
     * the refitted width over the inner width; for example, a fitted width of 400 over an inner
     * width of 200 gives 2. altSize is ignored.
     */
    @Override
    protected final ImageRequest buildOptions(int windowWidth, int windowHeight,
                                              SizeF altSize) {
        Frame frameSequence = getFrameLayer();

        float gridWidth = windowWidth;
        float gridHeight = windowHeight;

        if (loggingEnabled) Crashlytics.log(
            Log.DEBUG,
            logTag, "Requested size: " + windowWidth + " " + windowHeight);

        RectF fittedRect = LabelGeometry.fitRectToMode(
            new RectF(0, 0, gridWidth, gridHeight), fuzelSource.aspectRatio);
        float frameScale = frameSequence != null ? frameSequence.defaultScale : 1.0f;
        fuzelLayout = LabelGeometry.computeLabelBounds(new SizeF(fittedRect), frameSequence, frameScale);

        // Determine result thumbnail size
        int newFuzelWidth = Math.round(fuzelLayout.innerRect.right - fuzelLayout.innerRect.left);
        int newFuzelHeight = Math.round(fuzelLayout.innerRect.bottom - fuzelLayout.innerRect.top);
        RectF newFuzelRect = new RectF(0, 0, gridWidth, gridHeight);
        newFuzelRect = LabelGeometry.fitRectToMode(newFuzelRect,
            new AspectRatio(newFuzelWidth, newFuzelHeight));

        thumbWidth = Math.round(newFuzelRect.width());
        thumbHeight = Math.round(newFuzelRect.height());
        scale = newFuzelRect.width() / (float) newFuzelWidth;

        if (loggingEnabled) Crashlytics.log(
            Log.DEBUG, logTag,
            String.format("FuzelThumbnail - newFuzelRect: %s", newFuzelRect));

        return super.buildOptions(thumbWidth, thumbHeight,
            new SizeF(thumbWidth, thumbHeight));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object load(CancelableTask task) throws Exception {
        return renderFuzel(task);
    }

    /**
     * Returns the cached or newly rendered entry, or null when cancelled. Options are rebuilt from
     * the current request size, so the layout fields are fresh before fitScale and the cache
     * lookup use them.
     */
    public BitmapEntry renderFuzel(CancelableTask task) throws Exception {
        startTiming();
        CollageLayout grid = fuzelSource.grid;
        Frame frameSequence = getFrameLayer();

        ImageRequest sourceOptions = options;
        sourceOptions = buildOptions(sourceOptions.width, sourceOptions.height, null);

        fitScale = computeScale(fuzelLayout.outerRect, grid, scale);

        BitmapEntry cache = loadBitmap(task, sourceOptions);

        if (cache != null) {
            return renderCachedResult(task, cache, sourceOptions);
        }

        BitmapEntry cacheResource = obtainBitmap(getBitmapPool(), describeCacheId(sourceOptions), sourceOptions.width, sourceOptions.height);
        bitmap = cacheResource.bitmap;
        // Clears the pooled bitmap so every layer composes over transparency.
        bitmap.eraseColor(Color.TRANSPARENT);

        // Loads the pattern before the first frame part, because the frame job reads its bitmap
        // from fuzelRenderCache.
        applyPatternFill(fuzelLayout.outerRect, grid, scale);

        renderFrameLayers(task, bitmap, fuzelLayout.innerRect, fuzelLayout.outerRect,
            scale, fuzelSource, frameSequence, true, fuzelRenderCache);

        if (cancelIfRequested(task, cache, cacheResource)) {
            return null;
        }

        // The grid job shares fuzelRenderCache and is told whether the frame allows a changeable
        // background.
        GridThumbnail renderer1 = new GridThumbnail(fuzelSource.fuzelVersion,
            fuzelSource, fuzelRenderCache, new Point(0, 0),
            frameSequence != null && frameSequence.changeableBackground);

        // The grid is drawn at the scaled outer rect, with a request sized to the scaled inner
        // rect.
        RectF outerScaled = RectUtils.scaleRect(fuzelLayout.outerRect, scale);
        RectF innerScaled = RectUtils.scaleRect(fuzelLayout.innerRect, scale);
        int outW4 = Math.round(innerScaled.width());
        int outH4 = Math.round(innerScaled.height());

        BitmapJob job1 = (BitmapJob) renderer1.createBitmap(
            this.bitmap, outerScaled, 0.0f, new ImageRequest(outW4, outH4), params);
        job1.load(task);

        if (cancelIfRequested(task, cache, cacheResource)) {
            return null;
        }
        renderFrameLayers(task, this.bitmap, fuzelLayout.innerRect, fuzelLayout.outerRect, scale, fuzelSource, frameSequence, false, fuzelRenderCache);
        if (cancelIfRequested(task, cache, cacheResource)) {
            return null;
        }

        // The decor layer is skipped when there are neither stickers nor free objects.
        boolean decorLayerEmpty = ListUtils.isEmpty(fuzelSource.stickers)
            && ListUtils.isEmpty(fuzelSource.freeObjects);

        if (!decorLayerEmpty) {
            // When the inner and outer rects differ in width or height, the inner aspect ratio is
            // also passed to the decor layer.
            boolean perspectiveMode = !GeometryMath.approxEquals(fuzelLayout.innerRect.width(), fuzelLayout.outerRect.width())
                || !GeometryMath.approxEquals(fuzelLayout.innerRect.height(), fuzelLayout.outerRect.height());
            RectF innerBounds2 = RectUtils.scaleRect(fuzelLayout.innerRect, scale);
            int outWidth3 = Math.round(innerBounds2.width());
            int outHeight3 = Math.round(innerBounds2.height());
            RectF outerBounds2 = RectUtils.scaleRect(fuzelLayout.outerRect, scale);
            SizeF contentSize = new SizeF(fuzelSource.grid.width, fuzelSource.grid.height);
            DecorLayerThumbnail renderer2 = perspectiveMode
                ? new DecorLayerThumbnail(fuzelSource.decorVersion, fuzelSource.objects, contentSize,
                    outerBounds2, fuzelSource, new AspectRatio(outWidth3, outHeight3))
                : new DecorLayerThumbnail(fuzelSource.decorVersion, fuzelSource.objects, contentSize,
                    outerBounds2, fuzelSource);
            ImageRequest options3 = new ImageRequest(outWidth3, outHeight3);
            BitmapJob job3 = (BitmapJob) renderer2.createBitmap(this.bitmap, innerBounds2, 0, options3, params);
            job3.load(task);
        }

        if (cancelIfRequested(task, cache, cacheResource)) {
            return null;
        }

        // Only thumbnails with an index above 0 get the corner logo.
        if (photo.index > 0) {
            applyFrameEffect();
        }

        if (loggingEnabled) Crashlytics.log(
            Log.DEBUG, logTag,
            "Successfully rendered grid, decor and frame thumbnails for Fuzel Thumbnail "
                + photo.getId());

        if (cancelIfRequested(task, cache, cacheResource)) {
            return null;
        }

        // The entry returned by the memory cache becomes the method's result.
        cache = putToMemCache(sourceOptions, bitmap, cacheResource);

        // Store resulting bitmap to disk cache
        if (writeDiskBitmap(photo, sourceOptions, bitmap) && loggingEnabled)
            Crashlytics.log(Log.DEBUG, logTag,
                "Put FuzelThumbnail bitmap to disk cache: " + describeCacheId(sourceOptions));

        finishTiming();
        return cache;
    }

    protected final void applyFrameEffect() {
        BitmapUtils.drawCornerLogo(this.bitmap, photo.index);
    }

    /**
     * Example: outer width 200 at scale 2 over a grid width of 800 gives 0.5.
     */
    protected static float computeScale(RectF bounds, CollageLayout grid, float scale) {
        RectF scaledBounds = RectUtils.scaleRect(bounds, scale);

        return scaledBounds.width() / (float) grid.width;
    }

    /**
     * The pattern scale is the smaller of the width and height ratios, halved. Example: scaled 400
     * x 300 over a grid of 800 x 400 gives min(0.5, 0.75) / 2 = 0.25. A -1 x -1 request leaves the
     * size to that scale. Nothing loads unless the background is a PatternItem and the render
     * cache exists.
     */
    protected final void applyPatternFill(RectF bounds, CollageLayout grid, float scale) {
        RectF scaledBounds = RectUtils.scaleRect(bounds, scale);

        Background bg = grid.background;
        if (bg == null || !(bg instanceof PatternItem)
            || fuzelRenderCache == null) {
            return;
        }

        Pattern pattern = ((PatternItem) bg).pattern;
        float patternScale = Math.min(scaledBounds.width() / (float) grid.width,
            scaledBounds.height() / (float) grid.height) / 2.0f;
        ImageRequest options3 = new ImageRequest(-1, -1);
        options3.scaleX = patternScale;
        options3.scaleY = patternScale;
        options3.quality = 3;

        decorHelper.loadPatternSync(fuzelRenderCache, pattern, options3);
    }

    /**
     * firstPart draws layers [0, photoLayerIndex), and otherwise (photoLayerIndex, layerCount); an
     * empty range or a missing frame draws nothing. The job runs synchronously into bitmap at the
     * scaled grid rect and receives the pattern bitmap from the render cache.
     */
    private void renderFrameLayers(CancelableTask cancelable, Bitmap bitmap,
                                   RectF gridContainerRect, RectF containerRect, float scale,
                                   CollageTemplate source, Frame frameSequence, boolean firstPart,
                                   FuzelThumbnail.FuzelThumbnailResult collageCache)
        throws Exception {

        if (frameSequence == null) {
            return;
        }
        int begin = firstPart ? 0
            : frameSequence.photoLayerIndex + 1;
        int end = firstPart ? frameSequence.photoLayerIndex
            : frameSequence.getLayerCount();
        if (begin >= end) {
            return;
        }

        RectF gridBounds = RectUtils.scaleRect(gridContainerRect, scale);
        RectF containerBounds = RectUtils.scaleRect(containerRect, scale);
        int newWidth = Math.round(gridBounds.width());
        int newHeight = Math.round(gridBounds.height());
        Background bg = source.grid.background;

        Bitmap canvasBitmap = collageCache != null
            ? collageCache.bitmap
            : null;

        FrameLayerThumbnail renderer = new FrameLayerThumbnail(source.fuzelVersion,
            frameSequence, firstPart, bg, gridBounds, containerBounds, canvasBitmap, source.aspectRatio,
            this.fitScale, getScaleFactor());

        BitmapJob job = (BitmapJob) renderer.createBitmap(bitmap, gridBounds, 0.0f,
            new ImageRequest(newWidth, newHeight), params);
        job.load(cancelable);
    }

    /**
     * Besides the given entries, this also releases the shared pattern entry, so every
     * cancellation path drops it.
     */
    @Override
    protected final void recycleAll(BitmapEntry... resources) {
        if (loggingEnabled) Crashlytics.log(
            Log.DEBUG, logTag,
            "Canceling FuzelThumbnail rendering: " + photo.getBaseName());
        super.recycleAll(resources);

        if (loggingEnabled) Crashlytics.log(Log.DEBUG, logTag,
            "Recycle FuzelThumbnail's canvas bitmap");
        if (fuzelRenderCache != null) {
            fuzelRenderCache.releaseEntry();
        }
    }

    @Override
    public void setPhoto(PhotoItem image) {
        super.setPhoto(image);
        fuzelSource = ((FuzelThumbnail) photo).getSource();
    }

}
