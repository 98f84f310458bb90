/*
 * Renders the frame layers of a frame sequence from the PDF of its frame asset into a thumbnail.
 * singleFrame selects the layers before the photo layer; otherwise the layers after it are used.
 * load checks the caches first. On a miss, renderPdfPages draws either into a pooled bitmap, which
 * is then cached, given the background fill and drawn onto the target, or straight onto the target
 * canvas. renderPdfPages opens the PDF, points each FrameImage at the open document and its page,
 * renders every page into its own bitmap or into one shared page bitmap, and draws it through
 * PhotoRenderer.drawItem. The document and stream live in fields, and closePdf closes them before
 * each open and after the page loop.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.FrameImage;
import com.zalsavel.fuzel.lib.photo.thumbnails.FrameLayerThumbnail;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;

public final class FrameLayerThumbnailRenderer extends ScaledBitmapRenderer {

    private static final boolean loggingEnabled = DebugFlags.enabled;

    /**
     * The stream and document are open only while renderPdfPages runs; closePdf closes both and
     * sets them to null.
     */
    protected PDFFileStream pdfStream = null;
    protected Document pdfDocument;
    /**
     * photoLayerIndex in this sequence splits its layers into the part drawn below the photo and
     * the part drawn above it.
     */
    protected Frame frameSequence;
    /**
     * True draws layers [0, photoLayerIndex); false draws (photoLayerIndex, layerCount).
     */
    protected boolean singleFrame;
    /**
     * Shared canvas for pages, allocated from the pool only when more than one layer is rendered.
     */
    protected Bitmap pageBitmap;

    public FrameLayerThumbnailRenderer(Bitmap bitmap,
                                       RectF bounds,
                                       float scale,
                                       FrameLayerThumbnail object,
                                       Frame sequence,
                                       ImageRequest options,
                                       TaskHost processor,
                                       boolean singleFrame) {
        super(bitmap, bounds, scale, object, options, processor);


        this.frameSequence = sequence;
        this.singleFrame = singleFrame;
        // Replaces the inherited paint so page bitmaps are drawn with anti-aliasing, dithering and
        // filtering.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected final BitmapPool getBitmapPool() {
        // Returns the frame-layer pool only when params implements EffectProvider, and null
        // otherwise.
        if (params instanceof EffectProvider) {
            EffectProvider effectProvider = (EffectProvider) params;
            return effectProvider != null
                ? effectProvider.getFrameLayerThumbnailPool()
                : null;
        }
        return null;
    }

    @Override
    protected final CacheLayers getLoader() {
        // Same rule as getBitmapPool, applied to the frame-layer caches.
        if (params instanceof EffectProvider) {
            return ((EffectProvider) params).getFrameLayerThumbnailCaches();
        }
        return null;
    }

    @Override
    protected final String getTag() {
        return "SeqFrameLayerThumbRenderer";
    }

    @Override
    protected final String getPhotoClassName() {
        // The name includes the sequence's backgroundColor, which is also the key renderPdfPages
        // uses to look up the frame asset.
        return "FrameLayerThumbnail#" + frameSequence.backgroundColor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Object load(CancelableTask task) throws Exception {
        // Example: with photoLayerIndex 2 and 5 layers, singleFrame gives 0..2 (layers 0 and 1),
        // and otherwise 3..5 (layers 3 and 4). When the photo layer is first (singleFrame) or last
        // (otherwise), the range is empty and load returns without rendering or timing.
        int begin = singleFrame
            ? 0
            : frameSequence.photoLayerIndex + 1;
        int end = singleFrame
            ? frameSequence.photoLayerIndex
            : frameSequence.getLayerCount();

        if (begin >= end) {
            return null;
        }

        startTiming();
        // With no target bitmap there is no canvas; the cached path then only fills the caches and
        // skips the final draw.
        Canvas canvas = bitmap != null ? new Canvas(bitmap) : null;
        int imageWidth = Math.round(bounds.width());
        int imageHeight = Math.round(bounds.height());
        SizeF layerSize = new SizeF(imageWidth, imageHeight);
        ImageRequest transformOptions = buildOptions(imageWidth, imageHeight, layerSize);
        BitmapEntry cache = loadBitmap(task, transformOptions);

        if (cache != null) {
            // A disk hit gets the overlay before it is drawn, so it shows the same background fill
            // as a fresh render. A memory hit already holds the fill drawn at its render.
            if (!foundInMemCache) {
                drawOverlay(cache);
            }
            drawFromCache(task, cache, canvas, transformOptions);
            return null;
        }

        reusableEntry = getReusablePacket();
        boolean cacheAllowed = isCacheAllowed();

        if (cacheAllowed) {
            // A pooled bitmap keyed by the cache id, cleared to transparent so pages are composed
            // on an empty background.
            BitmapEntry cacheResource =
                obtainBitmap(getBitmapPool(), describeCacheId(transformOptions), transformOptions.width, transformOptions.height);
            outputBitmap = cacheResource.bitmap;
            outputBitmap.eraseColor(Color.TRANSPARENT);
            Canvas cacheCanvas = new Canvas(outputBitmap);

            boolean rendered;
            try {
                rendered = renderPdfPages(task, cacheCanvas, begin, end, transformOptions);
            } catch (Exception e) {
                recycleAll(cacheResource);
                throw e;
            }
            // False means the PDF failed to open or the task was cancelled. The pool entry is
            // released and finishTiming is skipped.
            if (!rendered) {
                recycleAll(cacheResource);
                return null;
            }

            // The disk copy is written before drawOverlay runs, so it holds no background fill.
            // That is why a disk hit is overlaid in the cache branch above.
            if (writeDiskBitmap(photo, transformOptions, outputBitmap) && loggingEnabled)
                Crashlytics.log(Log.DEBUG, getTag(),
                    "Put FrameLayerThumbnail bitmap to disk cache: "
                        + describeCacheId(transformOptions));
            // If the memory cache does not take the bitmap, the pool entry itself gets the overlay
            // and is released.
            BitmapEntry result = putBitmap(photo, transformOptions, outputBitmap);
            if (result != null) {
                if (loggingEnabled)
                    Crashlytics.log(Log.DEBUG, getTag(),
                        "Put FrameLayerThumbnail bitmap to mem cache: "
                            + describeCacheId(transformOptions));
            } else {
                result = cacheResource;
            }

            drawOverlay(result);
            if (canvas != null) {
                canvas.drawBitmap(outputBitmap, null, bounds, paint);
            }

            recycleAll(result);
        } else if (!renderPdfPages(task, canvas, begin, end, transformOptions)) {
            return null;
        }

        finishTiming();
        return null;
    }

    /**
     * Paints the fill only when the sequence allows a changeable background and the frame has a
     * fill. The offset is the frame rect's top-left minus the bounds' top-left; for example, frame
     * (30,40,…) and bounds (10,10,…) give (20,30).
     */
    private void drawOverlay(BitmapEntry cache) {
        if (cache != null && cache.bitmap != null) {
            Canvas canvas = new Canvas(cache.bitmap);
            FrameLayerThumbnail frame = (FrameLayerThumbnail) photo;
            SizeF baseSize = new SizeF(canvas.getWidth(), canvas.getHeight());
            if (frameSequence.changeableBackground && frame.getFill() != null) {
                RectF frameRect = frame.getFrame();
                RectF frameBounds = frame.getBounds();
                PhotoRenderer.drawBackground(canvas, baseSize,
                    new Point(frameRect.left - frameBounds.left, frameRect.top - frameBounds.top),
                    frame.getFill(), frame.getBitmap());
            }
        }
    }

    /**
     * Returns false when the PDF cannot be opened or the task is cancelled, and true once every
     * layer in the range has been drawn.
     */
    private boolean renderPdfPages(CancelableTask task, Canvas canvas,
                                   int begin, int end, ImageRequest options) throws Exception {
        FrameLayerThumbnail frameLayer = (FrameLayerThumbnail) photo;
        FrameAsset frameAsset = AssetRepository.getInstance().getFrameAsset(frameSequence.backgroundColor);
        String docPath = frameAsset.getPdfPath();

        // Closes any document left from an earlier call before the fields are overwritten.
        closePdf();
        pdfDocument = new Document();
        pdfStream = new PDFFileStream();

        boolean openSuccess = false;

        if (pdfStream.open(docPath)) {
            // A result of 0 counts as success. Any other code closes and nulls both the document
            // and the stream, so openSuccess stays false.
            int openCode = pdfDocument.OpenStream(pdfStream, null);
            if (openCode == 0) {
                openCode = 0;
            } else {
                pdfDocument.Close();
                pdfDocument = null;
                pdfStream.close();
                pdfStream = null;
            }

            if (openCode == 0) {
                openSuccess = true;
            }
        }

        if (!openSuccess) {
            return false;
        }

        // Pages are requested as a square of the larger side. For example, a 300 x 200 request
        // gives 300 x 300.
        int maxSize = Math.max(options.width, options.height);
        ImageRequest itemRequest = new ImageRequest(maxSize, maxSize);
        BitmapPool pool = getBitmapPool();
        BitmapEntry cachedPageBitmap = null;
        int maxPages = end - begin;

        //Единый холст для всех страниц (когда страниц больше одной)
        if (maxPages > 1) {
            // The "_page" suffix keeps this bitmap's id apart from the output bitmap's id in the
            // same pool.
            cachedPageBitmap = obtainBitmap(pool, describeCacheId(options) + "_page", maxSize, maxSize);
            pageBitmap = cachedPageBitmap.bitmap;
            pageBitmap.eraseColor(Color.TRANSPARENT);
        }

        BitmapEntry pageResource = null;

        SizeF targetSize;

        // Layers are fitted to the target bitmap's size when there is one, and to the bounds size
        // otherwise.
        if (bitmap != null) {
            targetSize = new SizeF(bitmap.getWidth(), bitmap.getHeight());

        } else {
            targetSize = new SizeF(bounds.width(), bounds.height());
        }

        if (loggingEnabled)
            Crashlytics.log(Log.DEBUG, getTag(), "True bitmap size: " + options.width + " " + options.height);

        // One renderer serves all layers; only its bitmap field changes per layer.
        PhotoRenderer.RendererBuilder rendererBuilder = new PhotoRenderer.RendererBuilder();
        rendererBuilder.paint = paint;
        PhotoRenderer renderer = rendererBuilder.build();

        for (int i = begin; i < end; i++) {
            // The photo layer is not drawn here
            if (i == frameSequence.photoLayerIndex) {
                continue;
            }

            BaseLayer layer = frameSequence.getLayer(i);
            int appreciatedPhotoSize = Math.round(maxSize);

            // Tiling layers are sized by fitSize against the target size, frame and margin. Every
            // other layer gets the square maxSize request. itemRequest is reused and overwritten
            // for each layer.
            if (layer instanceof TilingBounds) {

                TilingBounds tilingLayer = (TilingBounds) layer;
                SizeF fittedSize = PhotoRenderer.fitSize(frameSequence, tilingLayer, targetSize, frameLayer.getFrame(), frameLayer.getMargin());
                itemRequest.width = Math.round((float) fittedSize.width);
                itemRequest.height = Math.round((float) fittedSize.height);

            } else {
                itemRequest.width = appreciatedPhotoSize;
                itemRequest.height = appreciatedPhotoSize;
            }

            PhotoItem item = layer.frameImage;

            // The FrameImage draws from the document already opened here, using the layer index as
            // its page index.
            if (item instanceof FrameImage) {
                ((FrameImage) item).document = pdfDocument;
                ((FrameImage) item).pageIndex = i;
                ((FrameImage) item).pdfPath = frameAsset.getPdfPath();
            }

            // With one page, every layer renders to its own bitmap. With several pages, only a
            // tiling layer whose fitted width and height both differ from the shared bitmap gets
            // its own. Example: shared 300 x 300 with a tiling layer fitted to 120 x 80 gives its
            // own bitmap, while 120 x 300 uses the shared one.
            boolean rendersToOwnBitmap = !(maxPages > 1
                && (!(layer instanceof TilingBounds)
                || itemRequest.width == pageBitmap.getWidth()
                || itemRequest.height == pageBitmap.getHeight()));

            if (rendersToOwnBitmap) {
                // The page task loads synchronously and returns the entry holding the page bitmap.
                pageResource = (BitmapEntry) item.createTask(itemRequest, params).load(task);

            } else {
                // Draw the page into the shared page bitmap
                pageBitmap.eraseColor(Color.TRANSPARENT);
                // The page fills the top-left region of the request size inside the shared bitmap.
                item.createBitmap(pageBitmap, new RectF(0, 0, itemRequest.width, itemRequest.height), scale, itemRequest, params).load(task);
            }

            if (task.isCancelled()) {
                // On cancellation the current page entry and the shared bitmap are released and
                // the PDF is closed before returning false.
                recycleAll(pageResource, cachedPageBitmap);
                closePdf();
                return false;
            }

            renderer.bitmap = rendersToOwnBitmap
                ? pageResource.bitmap
                : pageBitmap;
            PhotoRenderer.drawItem(frameSequence, i, renderer, canvas, targetSize, frameLayer.getFrame(), frameLayer.getMargin());

            // Nulling after release stops the cancellation path from releasing the same entry a
            // second time.
            recycleAll(pageResource);
            pageResource = null;
        }

        // After the loop, the PDF is closed and the shared page bitmap goes back to the pool.
        closePdf();
        recycleAll(cachedPageBitmap);

        if (loggingEnabled)
            Crashlytics.log(Log.DEBUG, getTag(), "Recycle FrameLayerThumbnail's page bitmap");
        return true;
    }

    private void closePdf() {
        // Safe to call repeatedly, because each field is closed only while it is non-null and is
        // then cleared.
        if (pdfDocument != null) {
            pdfDocument.Close();
            pdfDocument = null;
        }
        if (pdfStream != null) {
            pdfStream.close();
            pdfStream = null;
        }
    }

    @Override
    public final PaintHolder createCallback(DataSource source) {
        // Returns the source's objectRenderer when its transform is a RendererSet, and null
        // otherwise.
        if (!(source.getTransform() instanceof RendererSet)) {
            return null;
        }
        RendererSet rendererSet = (RendererSet) source.getTransform();
        return rendererSet != null ? rendererSet.objectRenderer : null;
    }

}
