/*
 * Builds a thumbnail for one non-photo layer of a frame. NinePatchRenderTask picks the layer just
 * after the photo layer, or the first layer when reversed, and sizes a square request from that
 * layer's fitted size. It then either reuses a cached bitmap or opens the frame asset's PDF and
 * renders the layer's page through the layer's frame image. If the fill is a pattern and no
 * pattern bitmap is held yet, the pattern is loaded first. drawOverlay then paints the changeable
 * background onto the result. The task keeps the open PDF Document and stream in fields, closing
 * any earlier pair before opening new ones.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;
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
import unnamed.EffectProvider;
import unnamed.FrameAsset;
import unnamed.Frame;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.PatternItem;
import unnamed.PhotoRenderer;
import unnamed.SizeF;
import unnamed.TaskHost;
import unnamed.TilingBounds;

public class NinePatchFrameLayerThumbnail extends FrameLayerThumbnail {

    public NinePatchFrameLayerThumbnail(long id, Frame layer, boolean changeableBackground,
                                        Background background, RectF layerRect,
                                        RectF frame, AspectRatio aspectRatio,
                                        float zoom, float rotation) {
        super(id, layer, changeableBackground, background, layerRect, frame, null, aspectRatio, zoom,
                rotation);
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest request, TaskHost host) {
        // The thumbnail's flipped flag becomes the task's reversed flag, which chooses the layer
        // before or after the photo layer.
        return new NinePatchRenderTask(this, layer, request, host, flipped);
    }

    static final class NinePatchRenderTask extends CachedBitmapRenderer {
        /**
         * Built from the host in the constructor; used only to load the pattern fill.
         */
        protected SharedBitmapLoader bitmapLoader;
        private Frame frameSource;

        protected boolean reversed;

        private Document document;
        private PDFFileStream fileStream = null;

        public NinePatchRenderTask(FrameLayerThumbnail thumbnail,
                                   Frame frameSource, ImageRequest request, TaskHost host,
                                   boolean reversed) {
            super(thumbnail, request, host);
            this.frameSource = frameSource;
            this.reversed = reversed;
            bitmapLoader = new SharedBitmapLoader(host);
        }

        @Override
        protected final BitmapPool getBitmapPool() {
            // The pool and caches come from the host only when it is an EffectProvider; otherwise
            // both are null.
            return this.params instanceof EffectProvider
                    ? ((EffectProvider) this.params).getFrameLayerThumbnailPool()
                    : null;
        }

        @Override
        protected final CacheLayers getLoader() {
            return this.params instanceof EffectProvider
                    ? ((EffectProvider) this.params).getFrameLayerThumbnailCaches()
                    : null;
        }

        @Override
        protected final String getTag() {
            return "NinePatchFrameLayerThumbnail";
        }

        @Override
        public final Object load(CancelableTask task) throws Exception {
            // Example: with photoLayerIndex 2 and 5 layers, normal order gives index 3 against a
            // limit of 5, and reversed gives 0 against a limit of 2. With photoLayerIndex 0,
            // reversed gives 0 >= 0, so null is returned at once.
            int index = reversed ? 0 : frameSource.photoLayerIndex + 1;
            BitmapEntry bitmapEntry = null;
            if (index >= (reversed ? frameSource.photoLayerIndex : frameSource.getLayerCount())) {
                return bitmapEntry;
            }
            startTiming();

            FrameLayerThumbnail thumb = (FrameLayerThumbnail) this.photo;
            SizeF targetSize = new SizeF(this.options.width, this.options.height);

            final BaseLayer layer = frameSource.getLayer(index);
            targetSize = PhotoRenderer.fitSize(frameSource, (TilingBounds) layer, targetSize, thumb.getFrame(), thumb.getMargin());
            // The larger fitted side, rounded, makes a square request: 120.4x80.6 rounds to 120
            // and 81, giving 81x81.
            int max = Math.max(Math.round((float) targetSize.width), Math.round((float) targetSize.height));
            final ImageRequest renderRequest = new ImageRequest(max, max);

            // Logged on every call, not only when debugging.
            Crashlytics.log(Log.DEBUG, "NinePatchFrameLayerThumbnail", "Requested size: " + renderRequest.width
                    + " " + renderRequest.height);

            FrameLayerThumbnail thumb1 = (FrameLayerThumbnail) this.photo;
            Background fill = thumb1.fill;

            if (fill instanceof PatternItem) {
                // The pattern is loaded only while the thumbnail holds no bitmap. The callback
                // stores the loaded bitmap there, so later loads skip this step.
                if (thumb1.bitmap == null) {
                    Pattern pattern = ((PatternItem) fill).pattern;
                    final ImageRequest patternRequest = new ImageRequest(-1, -1);
                    // The pattern request scales both axes by half the thumbnail size.
                    patternRequest.scaleX = thumb1.size / 2.0F;
                    patternRequest.scaleY = thumb1.size / 2.0F;

                    patternRequest.quality = 3;
                    bitmapLoader.loadPatternSync(new FuzelThumbnail.FuzelThumbnailResult() {
                        @Override
                        public void onBitmapEntryLoaded(String cacheId, int resId, SizeF targetSize, BitmapEntry bitmapEntry) {
                            super.onBitmapEntryLoaded(cacheId, resId, targetSize, bitmapEntry);
                            thumb1.bitmap = bitmapEntry.bitmap;
                        }
                    }, pattern, patternRequest);
                }
            }

            BitmapEntry entry = loadBitmap(task, renderRequest);
            if (entry != null) {
                // On the cached path the overlay is drawn onto the cached bitmap before it is
                // turned into the result.
                drawOverlay(entry);
                bitmapEntry = renderCachedResult(task, entry, renderRequest);
            } else {
                FrameAsset asset = AssetRepository.getInstance().getFrameAsset(frameSource.backgroundColor);
                final String pdfPath = asset.getPdfPath();
                int code = 0;
                // Any document and stream left from an earlier load on this task are closed before
                // new ones are opened.
                if (document != null) {
                    document.Close();
                    document = null;
                }
                if (fileStream != null) {
                    fileStream.close();
                    fileStream = null;
                }
                document = new Document();
                fileStream = new PDFFileStream();
                // code is -1 if the file cannot be opened, otherwise OpenStream's result. Any
                // nonzero code returns null.
                if (!fileStream.open(pdfPath)) {
                    code = -1;
                } else {
                    code = document.OpenStream(fileStream, null);
                    if (code != 0) {
                        document.Close();
                        document = null;
                        fileStream.close();
                        fileStream = null;
                    }
                }
                if (code != 0) {
                    return null;
                }

                PhotoItem frameImage = layer.frameImage;
                // The frame image gets the open document, the layer index as its page and the PDF
                // path, so the task it creates can render that page.
                if (frameImage instanceof FrameImage) {
                    ((FrameImage) frameImage).document = document;
                    ((FrameImage) frameImage).pageIndex = index;
                    ((FrameImage) frameImage).pdfPath = asset.getPdfPath();
                }

                // The frame image's own loader runs synchronously on this task thread with the
                // same request.
                Loader<BitmapEntry> loader = frameImage.createTask(renderRequest, this.params);
                BitmapEntry photoEntry = (BitmapEntry) loader.load(task);

                // The rendered entry goes into the memory cache and is written to the disk cache.
                // The overlay is drawn afterwards, so the cached copies are stored before it is
                // drawn.
                bitmapEntry = putToMemCache(renderRequest, bitmap, photoEntry);
                if (writeDiskBitmap(thumb, renderRequest, bitmap)) {
                    Crashlytics.log(Log.DEBUG, "NinePatchFrameLayerThumbnail",
                            "Put NinePatchFrameLayerThumbnail bitmap to disk cache: "
                                    + describeCacheId(renderRequest));
                }
                drawOverlay(bitmapEntry);
                finishTiming();
            }

            return bitmapEntry;
        }

        private void drawOverlay(BitmapEntry entry) {
            // Draws only when there is a bitmap, the frame allows a changeable background and a
            // fill is set. The offset is the frame's top-left minus the layer rect's top-left: a
            // frame left of 50 over a layer left of 20 gives 30.
            if (entry != null && entry.bitmap != null) {
                Canvas canvas = new Canvas(entry.bitmap);
                FrameLayerThumbnail thumb = (FrameLayerThumbnail) this.photo;
                SizeF sourceSize2 = new SizeF(canvas.getWidth(), canvas.getHeight());
                if (frameSource.changeableBackground) {
                    if (thumb.fill != null) {
                        RectF frame1 = thumb.getFrame();
                        RectF layerRect1 = thumb.getBounds();
                        Point offset1 = new Point(frame1.left - layerRect1.left, frame1.top
                                - layerRect1.top);
                        PhotoRenderer.drawBackground(canvas, sourceSize2, offset1, thumb.getFill(),
                                thumb.getBitmap());
                    }
                }
            }
        }
    }
}
