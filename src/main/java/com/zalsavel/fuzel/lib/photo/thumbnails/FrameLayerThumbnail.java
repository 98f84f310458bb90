/*
 * Renders thumbnails of the frame layers on one side of a frame's photo layer, drawing each layer
 * from a page of the frame's PDF asset and then painting a changeable fill over the result.
 * FrameLayerThumbnail holds the geometry, the fill and the pattern bitmap, and hands them to
 * FrameLayerRenderer through createTask. On a cache miss the renderer opens the PDF, draws the
 * pages into a pooled bitmap, puts it in the memory cache and writes it to disk. Only after that
 * does it draw the fill, which getBaseName leaves out of the cache key.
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
import com.zalsavel.fuzel.lib.photo.FrameImage;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;

import unnamed.AspectRatio;
import unnamed.AssetRepository;
import unnamed.Background;
import unnamed.BaseLayer;
import unnamed.BitmapEntry;
import unnamed.SharedBitmapLoader;
import unnamed.BitmapPool;
import unnamed.CacheLayers;
import unnamed.CachedBitmapRenderer;
import unnamed.CancelableTask;
import unnamed.DataSource;
import unnamed.EffectProvider;
import unnamed.FrameAsset;
import unnamed.FrameLayerThumbnailRenderer;
import unnamed.Frame;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.PaintHolder;
import unnamed.PatternItem;
import unnamed.PhotoRenderer;
import unnamed.RendererSet;
import unnamed.SizeF;
import unnamed.TaskHost;
import unnamed.TilingBounds;
import unnamed.TraceConfig;

public class FrameLayerThumbnail extends Thumbnail {
    /**
     * Gates the Crashlytics debug logging in the renderer.
     */
    private static final boolean DEBUG = TraceConfig.enabled;
    /**
     * Outer rectangle of the thumbnail; drawOverlay offsets the fill by the frame's top-left
     * corner minus this rectangle's.
     */
    protected RectF bounds;
    protected RectF frame;
    /**
     * Margin passed to PhotoRenderer when fitting tiling layers and when drawing each layer.
     */
    protected float margin;
    /**
     * Pattern bitmap for a PatternItem fill; it stays null until the renderer's pattern load
     * stores it here, after which later renders skip the load.
     */
    protected Bitmap bitmap;
    protected Background fill;
    /**
     * Supplies the layer stack, the photo layer index, the asset key and the changeableBackground
     * switch that the renderer reads.
     */
    protected Frame layer;

    /**
     * When true, the layers below the photo layer are drawn; when false, the layers above it. It
     * is also part of the cache key.
     */
    protected boolean flipped;

    protected AspectRatio style;
    /**
     * The renderer requests the fill pattern at half this value.
     */
    protected float size;

    public FrameLayerThumbnail(long id, Frame layer, boolean flipped, Background fill,
                               RectF bounds, RectF frame, Bitmap bitmap, AspectRatio style, float size, float margin) {
        // No path is passed to the base class; the cache key comes from getBaseName instead.
        super(null, id);
        this.layer = layer;
        this.flipped = flipped;
        this.fill = fill;
        this.bounds = bounds;
        this.frame = frame;
        this.bitmap = bitmap;
        this.style = style;
        this.size = size;
        this.margin = margin;
    }

    public final RectF getBounds() {
        return bounds;
    }

    public final RectF getFrame() {
        return frame;
    }

    public final float getMargin() {
        return margin;
    }

    public final Background getFill() {
        return fill;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final Frame getLayer() {
        return layer;
    }

    @Override
    public Loader<BitmapEntry> createTask(ImageRequest options, TaskHost context) {
        // Returns a renderer that produces its own pooled, cached bitmap, whereas createBitmap
        // below draws into a caller's target.
        return new FrameLayerRenderer(this, layer, options, context, flipped);
    }

    @Override
    public final Loader<BitmapEntry> createBitmap(Bitmap target, RectF bounds, float opacity,
                                                  ImageRequest options, TaskHost context) throws Exception {
        return new FrameLayerThumbnailRenderer(target, bounds, opacity, this,
                layer, options, context, flipped);
    }

    @Override
    public final String getBaseName() {
        // The key uses only the asset key, the aspect ratio and the flip side, so thumbnails that
        // differ just in fill or geometry share one entry; color 7 flipped gives
        // "framelayer_7_<style>_1".
        return String.format("framelayer_%d_%s_%d",
                layer.backgroundColor, style.toString(), flipped ? 1 : 0);
    }

    @Override
    public final String getHashedPath() {
        return getBaseName();
    }

    /**
     * Loads or renders the frame-layer bitmap for one FrameLayerThumbnail, holding the PDF
     * document and stream while it renders, plus an optional page bitmap shared across pages.
     */
    static final class FrameLayerRenderer extends CachedBitmapRenderer {

        protected boolean flipped;

        /**
         * Loads the fill pattern when the thumbnail has no pattern bitmap yet.
         */
        protected SharedBitmapLoader bitmapLoader;

        /**
         * Square page bitmap shared by all pages of a multi-page render; it is assigned only when
         * more than one page is drawn.
         */
        protected Bitmap pageBitmap;

        /**
         * Held open only while renderPdfPages runs; closePdf releases it together with the stream.
         */
        private Document pdfDocument;
        private PDFFileStream pdfStream = null;

        private Frame layer;
        /**
         * A single paint with anti-aliasing, bitmap filtering and dithering, given to the
         * PhotoRenderer that draws each page.
         */
        private Paint paint;

        public FrameLayerRenderer(FrameLayerThumbnail thumbnail, Frame layer, ImageRequest options,
                                  TaskHost context, boolean flipped) {
            super(thumbnail, options, context);
            this.layer = layer;
            this.flipped = flipped;
            bitmapLoader = new SharedBitmapLoader(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }

        @Override
        protected final BitmapPool getBitmapPool() {
            // Pool and cache come from the task's params only when those are an EffectProvider;
            // otherwise both are null.
            return params instanceof EffectProvider ?
                    ((EffectProvider) params).getFrameLayerThumbnailPool() : null;
        }

        @Override
        protected final CacheLayers getLoader() {
            return params instanceof EffectProvider ?
                    ((EffectProvider) params).getFrameLayerThumbnailCaches() : null;
        }

        @Override
        protected final String getTag() {
            return "FrameLayerThumbnail";
        }

        @Override
        public final Object load(CancelableTask cancel_holder) throws Exception {
            BitmapEntry frameBitmap;
            // Selects the layer range. With photoLayerIndex 2 and 5 layers, flipped draws layers 0
            // and 1, and unflipped draws layers 3 and 4.
            int readStart = flipped ? 0 : layer.photoLayerIndex + 1;
            int readEnd = flipped ? layer.photoLayerIndex : layer.getLayerCount();
            // An empty range, such as flipped with the photo layer at index 0, yields no bitmap
            // and skips the cache entirely.
            if (readStart >= readEnd) {
                return null;
            }

            startTiming();

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "FrameLayerThumbnail", "Requested size: " + options.width + " " + options.height);
            }

            ImageRequest request = buildOptions(options.width, options.height,
                    new SizeF(options.width, options.height));

            FrameLayerThumbnail thumb = (FrameLayerThumbnail) this.photo;
            Background fill = thumb.getFill();
            // The pattern is loaded before the cache lookup, so both a disk hit and a fresh render
            // can draw the fill. Once the listener stores the bitmap on the thumbnail, this branch
            // is skipped.
            if (fill instanceof PatternItem && thumb.getBitmap() == null) {
                Pattern pattern = ((PatternItem) fill).pattern;
                ImageRequest fillOptions = new ImageRequest(-1, -1);
                // The pattern scale is half the thumbnail size; size 80 gives 40 on both axes.
                fillOptions.scaleX = thumb.size / 2.0f;
                fillOptions.scaleY = thumb.size / 2.0f;
                fillOptions.quality = 3;
                bitmapLoader.loadPatternSync(new FuzelThumbnail.FuzelThumbnailResult() {
                    @Override
                    public final void onBitmapEntryLoaded(String baseTexturePath, int index,
                                                       SizeF scale, BitmapEntry entry) {
                        super.onBitmapEntryLoaded(baseTexturePath, index, scale, entry);
                        // Keeps the pattern bitmap on the thumbnail, where drawOverlay reads it
                        // through getBitmap.
                        thumb.bitmap = entry.bitmap;
                    }
                }, pattern, fillOptions);
            }

            // On a disk hit the fill is drawn over the loaded bitmap, as the disk copy holds none.
            // A memory hit already holds the fill drawn at its render.
            frameBitmap = loadBitmap(cancel_holder, request);
            if (frameBitmap != null) {
                if (!foundInMemCache) {
                    drawOverlay(frameBitmap);
                }
                return renderCachedResult(cancel_holder, frameBitmap, request);
            }

            BitmapPool bitmapPool = getBitmapPool();
            final String cacheId = describeCacheId(request);
            // The destination comes from the pool under the cache id and is cleared, because a
            // pooled bitmap may still hold an earlier image.
            final BitmapEntry srcEntry = obtainBitmap(bitmapPool, cacheId, request.width, request.height);
            bitmap = srcEntry.bitmap;
            bitmap.eraseColor(Color.TRANSPARENT);

            Canvas srcCanvas = new Canvas(bitmap);

            // A failed PDF open or a cancel leaves nothing to cache, so the destination entry is
            // released before returning null.
            if (!renderPdfPages(cancel_holder, srcCanvas, readStart, readEnd, request)) {
                recycleAll(srcEntry);
                return null;
            }

            BitmapEntry cacheEntry  = putToMemCache(request, bitmap, srcEntry);

            // The disk copy is written before drawOverlay runs, which is why a disk hit has to
            // redraw the fill.
            if (writeDiskBitmap(this.photo, request, bitmap) && DEBUG) {
                Crashlytics.log(Log.DEBUG, "FrameLayerThumbnail", "Put FrameLayerThumbnail bitmap to disk cache: " + cacheId);
            }

            // The fill is drawn last, onto the bitmap of the returned cache entry.
            drawOverlay(cacheEntry);
            finishTiming();
            return cacheEntry;
        }

        /**
         * Draws the thumbnail's fill into the entry's bitmap when the frame allows a changeable
         * background and a fill is set; a null entry or bitmap is ignored. The fill sits at the
         * frame's offset inside the bounds: frame left 30 and bounds left 10 give an x offset of
         * 20.
         */
        private void drawOverlay(BitmapEntry entry) {
            if (entry == null || entry.bitmap == null) {
                return;
            }

            Canvas c = new Canvas(entry.bitmap);

            FrameLayerThumbnail thumb = (FrameLayerThumbnail) this.photo;
            SizeF thumbSize = new SizeF(c.getWidth(), c.getHeight());

            if (layer.changeableBackground && thumb.getFill() != null) {
                RectF frame = thumb.getFrame();
                RectF bounds = thumb.getBounds();

                Point point = new Point(frame.left - bounds.left, frame.top - bounds.top);
                PhotoRenderer.drawBackground(c, thumbSize, point,
                        thumb.getFill(), thumb.getBitmap());
            }
        }

        @Override
        public final PaintHolder createCallback(DataSource cancel_holder) {
            // Supplies the object renderer when the data source's transform is a RendererSet, and
            // null otherwise.
            return cancel_holder.getTransform() instanceof RendererSet
                    ? ((RendererSet) cancel_holder.getTransform()).objectRenderer : null;
        }

        /**
         * Renders each layer in [readStart, readEnd), except the photo layer, from the PDF page
         * with the same index, and draws it into srcCanvas through PhotoRenderer. Returns false if
         * the PDF can't be opened or the task is cancelled, and true once each page in the range
         * is drawn.
         */
        private boolean renderPdfPages(CancelableTask cancelObject, Canvas srcCanvas, int readStart, int readEnd, ImageRequest request) throws Exception {
            FrameLayerThumbnail thumb = (FrameLayerThumbnail) this.photo;
            // The frame asset is looked up by the layer's backgroundColor value.
            FrameAsset frameAsset = AssetRepository.getInstance().getFrameAsset(layer.backgroundColor);
            final String pdfPath = frameAsset.getPdfPath();

            final BitmapEntry pageEntry;
            // Releases any document left over from an earlier call before opening a new one.
            closePdf();

            pdfDocument = new Document();
            pdfStream = new PDFFileStream();

            int result = -1;
            // result stays -1 if the stream fails to open. OpenStream returns 0 on success; any
            // other code closes the document and the stream.
            if (pdfStream.open(pdfPath)) {
                if ((result = pdfDocument.OpenStream(pdfStream, null)) != 0) {
                    pdfDocument.Close();
                    pdfDocument = null;
                    closePdf();
                } else {
                    result = 0;
                }
            }

            if (result != 0) {
                return false;
            }

            // Pages are rendered square at the longer request side; a 300x200 request gives
            // 300x300 pages.
            float size = Math.max(request.width, request.height);

            int sideSize = Math.round(size);
            ImageRequest options = new ImageRequest(sideSize, sideSize);

            // A shared page bitmap is allocated only when more than one page is drawn; a single
            // page gets a bitmap from its own task.
            if (readEnd - readStart > 1) {
                pageEntry = obtainBitmap(getBitmapPool(), describeCacheId(request) + "_page", sideSize, sideSize);
                this.pageBitmap = pageEntry.bitmap;
                this.pageBitmap.eraseColor(Color.TRANSPARENT);
            } else {
                pageEntry = null;
            }

            BitmapEntry oldBitmap = null;

            // Layer geometry is fitted to the destination bitmap that load assigned before this
            // call.
            SizeF thumbSize = new SizeF(
                    bitmap.getWidth(), bitmap.getHeight());

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "FrameLayerThumbnail", "True bitmap size: " + request.width + " " + request.height);
            }

            // One renderer is built for all pages; only its bitmap changes from layer to layer.
            PhotoRenderer.RendererBuilder builder = new PhotoRenderer.RendererBuilder();
            builder.paint = paint;
            final PhotoRenderer renderer = builder.build();

            for (int i = readStart; i < readEnd; i++) {
                // The photo layer itself is never drawn from the PDF.
                if (i == layer.photoLayerIndex) {
                    continue;
                }

                BaseLayer tempLayer = layer.getLayer(i);
                int pageDimen = Math.round(size);

                // A tiling layer gets a page sized to its fitted scale rather than the full side;
                // a fitted 120x90 gives a pageDimen of 120.
                if (tempLayer instanceof TilingBounds) {
                    SizeF scale = PhotoRenderer.fitSize(layer, (TilingBounds) tempLayer, thumbSize, thumb.getFrame(), thumb.getMargin());
                    pageDimen = Math.max(Math.round((float) scale.width), Math.round((float) scale.height));
                }

                options.width = pageDimen;
                options.height = pageDimen;

                // Points the layer's image at the open document and at the page matching the layer
                // index, so its loaders render that page.
                FrameImage image = (FrameImage) tempLayer.frameImage;
                image.document = pdfDocument;
                image.pageIndex = i;
                image.name = frameAsset.getPdfPath();

                // The shared page bitmap is used unless a tiling layer needs a page of another size
                boolean reuse = readEnd - readStart > 1 && (!(tempLayer instanceof TilingBounds)
                        || pageDimen == pageBitmap.getWidth() || pageDimen == pageBitmap.getHeight());
                // With a 300x200 request the shared page is 300 pixels square. A tiling layer
                // fitted to 120 matches neither side, so it gets its own bitmap from createTask.
                if (reuse) {
                    pageBitmap.eraseColor(0xffffff);
                    image.createBitmap(pageBitmap,
                            new RectF(0.0f, 0.0f, pageDimen, pageDimen), 0.0f, options, params).load(cancelObject);
                } else {
                    // The task returns its own entry, which is recycled once the layer has been
                    // drawn.
                    oldBitmap = (BitmapEntry) image.createTask(options, params).load(cancelObject);
                }

                // On cancel, the page bitmaps are released and the PDF is closed; load then
                // releases the destination.
                if (cancelObject.isCancelled()) {
                    recycleAll(oldBitmap, pageEntry);
                    closePdf();
                    return false;
                }

                // Draws layer i into the destination, using whichever bitmap holds that layer's
                // page.
                renderer.bitmap = reuse ? pageBitmap : oldBitmap.bitmap;
                PhotoRenderer.drawItem(layer, i, renderer, srcCanvas, thumbSize, thumb.getFrame(), thumb.getMargin());
                recycleAll(oldBitmap);
                oldBitmap = null;
            }

            // After the last page, closes the PDF and releases the shared page bitmap.
            closePdf();
            recycleAll(pageEntry);
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "FrameLayerThumbnail", "Recycle FrameLayerThumbnail's page bitmap");
            }

            return true;
        }

        /**
         * Closes the document and the stream if they are open and clears both fields, so a
         * repeated call does nothing.
         */
        private void closePdf() {
            if (pdfDocument != null) {
                pdfDocument.Close();
                pdfDocument = null;
            }

            if (pdfStream != null) {
                pdfStream.close();
                pdfStream = null;
            }
        }
    }
}
