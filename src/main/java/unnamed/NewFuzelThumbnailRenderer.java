/*
 * Renders a collage thumbnail by stacking several layer renderers into one pooled bitmap, and
 * reads thumbnails rendered earlier back from the disk cache. renderFuzel first tries the caches.
 * On a miss it reserves a packet from the PacketBitmapPool and builds the front frame, grid, back
 * frame and decor layer thumbnails. It then creates and loads a renderer for each layer against a
 * white output bitmap, and stores the result in the memory and disk caches. The layer and renderer
 * fields are shared between renderFuzel and the render helpers, so each create step must run
 * before its render step, and setPhoto clears all of them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.DecorLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.FrameLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.GridThumbnail;

import java.util.Iterator;

public class NewFuzelThumbnailRenderer extends
FuzelThumbnailRenderer {
    static String TAG = "NewFuzelThumbRenderer";
    private static final boolean DEBUG = DebugFlags.enabled;
    /**
     * Layer thumbnails are rebuilt on each cache miss in renderFuzel; the frame and decor ones
     * stay null when the collage lacks that layer, while the grid is always built.
     */
    private GridThumbnail gridThumbnail;
    private DecorLayerThumbnail decorThumbnail;
    private FrameLayerThumbnail frameThumbnail;
    private FrameLayerThumbnail backFrameThumbnail;

    /**
     * The frame and back renderers are assigned twice per render: first with no target bitmap,
     * then drawing into this.bitmap.
     */
    private ScaledBitmapRenderer gridRenderer;
    private ScaledBitmapRenderer decorRenderer;
    private ScaledBitmapRenderer frameRenderer;
    private ScaledBitmapRenderer backRenderer;

    @Override
    public final Object load(CancelableTask job) throws Exception {
        return renderFuzel(job);
    }

    public NewFuzelThumbnailRenderer(FuzelThumbnail photo,
            CollageTemplate fuzelSource, ImageRequest request,
            TaskHost taskHost) {
        super(photo, fuzelSource, request, taskHost);
    }

    /**
     * Looks up photoIndex in the first non-null disk cache under photo.formatName. Returns null
     * when there is no photo, no disk cache list, no non-null cache or no such key. Throws
     * AbortException when the pool has no buffer or decoding fails.
     */
    @Override
    protected final BitmapEntry getDiskBitmap(CancelableTask job, int photoIndex) throws Exception {
        long timeStarted = System.currentTimeMillis();
        if ((photo != null) && (getDiskEntries() != null)) {
            final BitmapPool pool = getBitmapPool();
            // Only the first available cache is looked up
            Iterator<BitmapCache> iterator = getDiskEntries().iterator();
            BitmapCache bitmapCache;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                bitmapCache = iterator.next();
            } while (bitmapCache == null);
            String photoCacheId = photo.formatName(photoIndex);
            if (bitmapCache.containsKey(photoCacheId)) {
                // BitmapPool provides bitmap buffers for efficiency
                Bitmap inBitmap = pool.obtain(thumbWidth, thumbHeight, true);
                // Without a pool buffer there is nothing to decode into, so the job aborts.
                if (inBitmap == null) {
                    throw new AbortException();
                }

                // Decodes into the pooled buffer; the cast requires the first non-null disk cache
                // to be a DiskBitmapCache.
                BitmapEntry bitmap = ((DiskBitmapCache)bitmapCache).decodeIntoBitmap(job, photoCacheId, inBitmap);

                long timeComplete = System.currentTimeMillis();
                if (bitmap == null) {
                    // The unused buffer goes back to the pool before aborting, so a failed decode
                    // does not hold on to it.
                    pool.put(inBitmap);
                    throw new AbortException();
                }
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, TAG, "Bitmap found in disk cache "
                            + bitmapCache.getPoolName() + ", photo cacheID = "
                            + photoCacheId + ". Lookup time = "
                            + (timeComplete - timeStarted));
                }
                // Wraps the decoded bitmap under a unique key registered against the same pool the
                // buffer came from.
                return new RecyclableBitmapEntry(
                        CacheKey.createRegisteredUnique(photoCacheId, pool),
                        bitmap.bitmap);
            }
            return null;
        }
        return null;
    }

    /**
     * Same lookup as getDiskBitmap, but the key comes from formatSizedName with sizeId, so each
     * size of a photo has its own entry; the decode buffer is still thumbWidth by thumbHeight.
     */
    @Override
    protected final BitmapEntry getDiskBitmapForSize(CancelableTask job, int photoIndex,
            int sizeId) throws Exception {
        long timeStarted = System.currentTimeMillis();
        if ((photo != null) && (getDiskEntries() != null)) {
            final BitmapPool pool = getBitmapPool();
            // Only the first available cache is looked up
            Iterator<BitmapCache> iterator = getDiskEntries().iterator();
            BitmapCache bitmapCache;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                bitmapCache = iterator.next();
            } while (bitmapCache == null);
            String photoCacheId = photo.formatSizedName(photoIndex, sizeId);
            if (bitmapCache.containsKey(photoCacheId)) {
                // BitmapPool provides bitmap buffers for efficiency
                Bitmap inBitmap = pool.obtain(thumbWidth, thumbHeight, true);
                if (inBitmap == null) {
                    throw new AbortException();
                }
                BitmapEntry bitmap = ((DiskBitmapCache)bitmapCache).decodeIntoBitmap(job, photoCacheId, inBitmap);
                long timeComplete = System.currentTimeMillis();
                if (bitmap == null) {
                    pool.put(inBitmap);
                    throw new AbortException();
                }
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, TAG, "Bitmap found in disk cache "
                            + bitmapCache.getPoolName() + ", photo cacheID = "
                            + photoCacheId + ". Lookup time = "
                            + (timeComplete - timeStarted));
                }
                return new RecyclableBitmapEntry(
                        CacheKey.createRegisteredUnique(photoCacheId, pool),
                        bitmap.bitmap);
            }
            return null;
        }
        return null;
    }

    @Override
    protected final String getTag() {
        return TAG;
    }

    /**
     * On a cache hit the entry goes through renderCachedResult and no packet is taken. On a miss
     * the full layer pipeline runs and the memory-cache entry is returned.
     */
    @Override
    public final BitmapEntry renderFuzel(CancelableTask job) throws Exception {
        startTiming();
        CollageLayout primaryLayer = getPrimaryLayer();
        Frame frameLayer = getFrameLayer();
        BitmapEntry bitmap = null;
        ImageRequest options = buildOptions(this.options.width, this.options.height, null);

        // fitScale must be set before the layers are built, because createFrameLayer passes it to
        // each FrameLayerThumbnail.
        fitScale = computeScale(fuzelLayout.outerRect, primaryLayer, scale);

        bitmap = loadBitmap(job, options);
        if (bitmap != null) {
            bitmap = renderCachedResult(job, bitmap, options);
        } else {

            PacketBitmapPool pool = (PacketBitmapPool)getBitmapPool();
            // Reserves a packet sized to the request; its key is given to every layer renderer,
            // and the packet is released only at the end of the miss path.
            reusableEntry = pool.acquirePacket(options.width, options.height);
            if (reusableEntry == null) {
                throw new AbortException();
            }
            thumbnailKey = reusableEntry.key;
            applyPatternFill(fuzelLayout.outerRect, primaryLayer, scale);
            // Front and back frames split the frame's layers around the photo layer; either one is
            // null when its range is empty or there is no frame.
            frameThumbnail = createFrameLayer(fuzelLayout.innerRect, fuzelLayout.outerRect, scale,
                    fuzelSource, frameLayer, true, fuzelRenderCache);
            backFrameThumbnail = createFrameLayer(fuzelLayout.innerRect, fuzelLayout.outerRect,
                    scale,
                    fuzelSource, frameLayer, false, fuzelRenderCache);
            // The background counts as changeable only when a frame layer exists and sets
            // changeableBackground.
            gridThumbnail = new GridThumbnail(fuzelSource.fuzelVersion, fuzelSource,
                    fuzelRenderCache, new Point(0.0, 0.0),
                    (frameLayer != null) ? frameLayer.changeableBackground : false);
            gridThumbnail.setLoader(((FuzelThumbnail)photo).getLoader());

            decorThumbnail = createDecorLayer(fuzelSource, fuzelLayout.innerRect, fuzelLayout.outerRect,
                    scale);
            // First pass, with a null target bitmap: each frame renderer is loaded only when
            // hasCachedBitmap reports nothing cached for these options, and both are rebuilt
            // against the output bitmap afterwards.
            frameRenderer = renderFrameLayer(null, fuzelLayout.innerRect, scale, frameThumbnail, reusableEntry.key);
            if (frameRenderer != null && !frameRenderer.hasCachedBitmap(options)) {
                frameRenderer.load(job);
            }
            backRenderer = renderFrameLayer(null, fuzelLayout.innerRect, scale, backFrameThumbnail,
                    reusableEntry.key);

            if (backRenderer != null && !backRenderer.hasCachedBitmap(options)) {
                backRenderer.load(job);
            }
            // The output bitmap comes from the same pool under this thumbnail's cache id and is
            // cleared to white, so the layers start from a white page rather than from leftover
            // pooled pixels.
            BitmapEntry result = obtainBitmap(pool, describeCacheId(options), options.width,
                    options.height);
            this.bitmap = result.bitmap;
            this.bitmap.eraseColor(Color.WHITE);
            frameRenderer = renderFrameLayer(this.bitmap, fuzelLayout.innerRect, scale, frameThumbnail,
                    reusableEntry.key);

            // Loads run in stacking order against the same bitmap: frame layers below the photo
            // layer, then the grid, then frame layers above it, then decor.
            loadRenderer(frameRenderer, job);

            gridRenderer = renderGridLayer(this.bitmap, fuzelLayout.innerRect, fuzelLayout.outerRect,
                    scale, reusableEntry.key);

            loadRenderer(gridRenderer, job);

            backRenderer = renderFrameLayer(this.bitmap, fuzelLayout.innerRect, scale, backFrameThumbnail,
                    reusableEntry.key);

            loadRenderer(backRenderer, job);

            decorRenderer = renderDecorLayer(this.bitmap, fuzelLayout.innerRect, scale, reusableEntry.key);

            loadRenderer(decorRenderer, job);
            if (photo.index > 0) {
                applyFrameEffect();
            }
            // The memory-cache entry becomes the return value; the disk write is attempted
            // separately, and its result only drives the debug log.
            bitmap = putToMemCache(options, this.bitmap, result);
            if (writeDiskBitmap(photo, options, this.bitmap)) {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, NewFuzelThumbnailRenderer.TAG,
                            "Put FuzelThumbnail bitmap to disk cache: "
                                    + describeCacheId(options));
                }
            }

            // The packet is released only after every layer has loaded and both cache writes have
            // run.
            if (pool != null) {
                pool.releasePacket(reusableEntry.key, true);
            }

            // Timing finishes only on this miss path; a cache hit returns without calling
            // finishTiming.
            finishTiming();
        }
        return bitmap;
    }

    /**
     * Returns null when there is no frame. Otherwise it scales both rects by scale and hands the
     * thumbnail the render cache bitmap, if there is one, along with fitScale and the scale
     * factor.
     */
    private FrameLayerThumbnail createFrameLayer(RectF pageSize, RectF scaledSize,
            float scale, CollageTemplate fuzelSource, Frame frameLayer, boolean front,
            FuzelThumbnail.FuzelThumbnailResult data) throws Exception {
        if (frameLayer == null) {
            return null;
        }
        // The front frame holds the layers below the photo layer, the back frame the ones above it
        int first = front ? 0 : frameLayer.photoLayerIndex + 1;
        int last = front ? frameLayer.photoLayerIndex : frameLayer.getLayerCount();
        // Example: with 5 layers and photoLayerIndex 2, front covers 0 to 1 and back covers 3 to
        // 4. photoLayerIndex 0 empties the front and photoLayerIndex 4 empties the back, so those
        // calls return null. The photo layer itself falls in neither range.
        if (first >= last) {
            return null;
        }
        RectF scaledPage = RectUtils.scaleRect(pageSize, scale);
        RectF scaledContent = RectUtils.scaleRect(scaledSize, scale);
        Background background = fuzelSource.grid.background;
        Bitmap bitmap = data != null ? data.bitmap : null;
        return new FrameLayerThumbnail(fuzelSource.fuzelVersion, frameLayer, front, background,
                scaledPage, scaledContent, bitmap, fuzelSource.aspectRatio, fitScale, getScaleFactor());
    }

    /**
     * Returns null when the template has neither objects nor free objects; renderDecorLayer
     * repeats this check, so decorThumbnail is set whenever that method gets past it.
     */
    private static DecorLayerThumbnail createDecorLayer(CollageTemplate fuzelSource, RectF pageSize,
            RectF scaledSize, float scale) {
        if (ListUtils.isEmpty(fuzelSource.objects) && ListUtils.isEmpty(fuzelSource.freeObjects)) {
            return null;
        }
        // The decor layer gets its own output size when the page differs from the content area
        boolean resized = !(GeometryMath.approxEquals(pageSize.width(), scaledSize.width())
                && GeometryMath.approxEquals(pageSize.height(), scaledSize.height()));
        RectF scaledPage = RectUtils.scaleRect(pageSize, scale);
        // Example: a 100 by 150 page at scale 2 rounds to 200 by 300, which is passed as the
        // aspect ratio only on the resized branch.
        int w = Math.round(scaledPage.width());
        int h = Math.round(scaledPage.height());
        RectF scaledContent = RectUtils.scaleRect(scaledSize, scale);
        SizeF gridSize = new SizeF(fuzelSource.grid.width, fuzelSource.grid.height);
        return resized
                ? new DecorLayerThumbnail(fuzelSource.decorVersion, fuzelSource.objects, gridSize,
                        scaledContent, fuzelSource, new AspectRatio(w, h))
                : new DecorLayerThumbnail(fuzelSource.decorVersion, fuzelSource.objects, gridSize,
                        scaledContent, fuzelSource);
    }

    /**
     * Sizes the request from the scaled page rect, rounding each side: a 120.4 wide rect at scale
     * 2 is 240.8 and requests 241. A null bitmap gives a renderer with no target, as in the first
     * pass of renderFuzel. The cast requires createBitmap to return a ScaledBitmapRenderer.
     */
    private ScaledBitmapRenderer renderFrameLayer(Bitmap bitmap, RectF pageSize, float scale,
            FrameLayerThumbnail frameLayer, String packetKey) throws Exception {
        ScaledBitmapRenderer renderer = null;
        if (frameLayer == null) {
            return null;
        }
        pageSize = RectUtils.scaleRect(pageSize, scale);
        int w = Math.round(pageSize.width());
        int h = Math.round(pageSize.height());
        ImageRequest request = new ImageRequest(w, h);
        renderer = (ScaledBitmapRenderer)frameLayer
                .createBitmap(bitmap, pageSize, 0.0F, request, params);
        renderer.thumbnailKey = packetKey;

        return renderer;
    }

    /**
     * Requires gridThumbnail to be built first. The request size comes from the scaled inner page
     * rect, while drawing targets the scaled outer rect.
     */
    private ScaledBitmapRenderer renderGridLayer(Bitmap bitmap, RectF pageSize, RectF scaledSize,
            float scale, String packetKey) throws Exception {
        RectF scaledPage = RectUtils.scaleRect(pageSize, scale);
        RectF scaledContent = RectUtils.scaleRect(scaledSize, scale);
        int w = Math.round(scaledPage.width());
        int h = Math.round(scaledPage.height());
        ScaledBitmapRenderer renderer = (ScaledBitmapRenderer)gridThumbnail
                .createBitmap(bitmap, scaledContent, 0.0F, new ImageRequest(w, h), params);
        renderer.thumbnailKey = packetKey;
        return renderer;
    }

    /**
     * Draws across the whole scaled page rect, sized like the frame layers; null comes back under
     * the same empty check as createDecorLayer.
     */
    private ScaledBitmapRenderer renderDecorLayer(Bitmap bitmap, RectF pageSize, float scale,
            String packetKey) throws Exception {
        if (ListUtils.isEmpty(fuzelSource.objects) && ListUtils.isEmpty(fuzelSource.freeObjects)) {
            return null;
        }
        RectF scaledPage = RectUtils.scaleRect(pageSize, scale);
        int w = Math.round(scaledPage.width());
        int h = Math.round(scaledPage.height());
        ScaledBitmapRenderer renderer = (ScaledBitmapRenderer)decorThumbnail
                .createBitmap(bitmap, scaledPage, 0.0F, new ImageRequest(w, h), params);
        renderer.thumbnailKey = packetKey;
        return renderer;
    }

    /**
     * Skips null renderers, which the layer helpers return when a frame or decor layer is absent.
     */
    private static void loadRenderer(ScaledBitmapRenderer renderer, CancelableTask job)
            throws Exception {
        if (renderer != null) {
            renderer.load(job);
        }
    }

    @Override
    public final void setPhoto(PhotoItem photo) {
        super.setPhoto(photo);
        // Layers and renderers depend on the photo, so they are rebuilt for each new one
        gridThumbnail = null;
        backFrameThumbnail = null;
        frameThumbnail = null;
        decorThumbnail = null;
        gridRenderer = null;
        decorRenderer = null;
        backRenderer = null;
        frameRenderer = null;

    }
}
