/*
 * load first tries a cached result for the mold's source size. On a miss, a mold with a photo has
 * that photo loaded synchronously and handed to MoldCallback, which places and clips it with a
 * MoldRenderer; a mold without one has its outline filled with the background color. The
 * MoldRenderer chosen in load is stored on the callback, so both paths draw with the same renderer
 * and paint.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.MoldThumbnail;

import java.util.List;

// Renders a single mold of a thumbnail: loads the mold's photo, or fills the mold shape when it has none
public final class MoldThumbRenderer extends ScaledBitmapRenderer {

    /**
     * computeScale records the mold's scaled paths, bounds and integer edges, and
     * onBitmapEntryLoaded reads them back to place and clip the loaded photo.
     */
    public static final class MoldCallback extends MoldThumbnail.MoldRenderState {

        private Bitmap bitmap3;
        private Canvas canvas;
        private Canvas overlayCanvas;

        public MoldCallback(Mold collageItem, Canvas canvas, Bitmap bitmap, Canvas canvas2) {
            super(collageItem);
            this.canvas = canvas;
            this.bitmap3 = bitmap;
            this.overlayCanvas = canvas2;
        }

        @Override
        public final Bitmap getBitmap() {
            return null;
        }

        @Override
        public final void onBitmapEntryLoaded(String id, int attempt, SizeF size, BitmapEntry entry) {
            if (debugLog) {
                Crashlytics.log(Log.DEBUG, "SeqMoldRenderer", "Bitmap of photo " + id + " loaded for mold thumb " + item.moldId);
            }
            Bitmap photoBitmap = entry.bitmap;
            if (debugLog) {
                Crashlytics.log(Log.DEBUG, "SeqMoldRenderer", "True bitmap size: " + (right - left) + " " + (bottom - top));
            }
            SizeF targetSize = getTargetSize(scale);
            // The photo is fitted to the target size, then the matrix rotates it, scales it about
            // the origin and moves it to the mold's top-left plus the stored offsets;
            // post-operations apply in call order, so reordering them would scale the offsets or
            // rotate about a moved point.
            scaleFactor = MoldRenderer.computeScale(photoBitmap.getWidth(), photoBitmap.getHeight(), targetSize.width, targetSize.height);
            matrix.postRotate((float) rotation);
            matrix.postScale((float) scaleFactor, (float) scaleFactor, 0.0f, 0.0f);
            matrix.postTranslate(((float) translateX) + left, ((float) translateY) + top);
            Rect srcRect = new Rect(left, top, right, bottom);
            // This local scale shadows the inherited field read by getTargetSize above; it is the
            // smaller mold-to-canvas ratio, so bounds of 200x100 on a 400x400 canvas give 0.25.
            float scale = Math.min((float) srcRect.width() / canvas.getWidth(), (float) srcRect.height() / canvas.getHeight());
            PhotoItem photo = item.photo;
            // One renderer is reused across loads and is created here only when none was handed
            // over.
            if (renderer == null) {
                renderer = new MoldRenderer();
            }
            renderer.bitmap = photoBitmap;
            renderer.bounds = bounds;
            renderer.paths = paths;
            renderer.flipVertical = photo.isFlippedVertically();
            renderer.flipHorizontal = photo.isFlippedHorizontally();
            renderer.baseMatrix = matrix;
            renderer.srcRect = srcRect;
            renderer.scale = scale;
            MoldRenderer.drawCombined(renderer, canvas, bitmap3);
            // The entry is recycled right after drawing, so its bitmap must not be kept; the done
            // flag is set last to mark the draw as finished.
            entry.recycle();
            this.done.set(true);
        }

        @Override
        public final double computeScale(CollageLayout collageLayout, RectF rectF, MultiPolygon multiPolygon, Paint paint) {
            MoldThumbRenderer.MoldCallback moldCallback = this;
            moldCallback.paths = MoldRenderer.toPathsScaled(collageLayout, multiPolygon, rectF);
            moldCallback.bounds = MoldRenderer.getBounds(moldCallback.paths);
            // Edges are truncated toward zero, so 10.7 becomes 10.
            moldCallback.left = (int) moldCallback.bounds.left;
            moldCallback.top = (int) moldCallback.bounds.top;
            moldCallback.right = (int) moldCallback.bounds.right;
            moldCallback.bottom = (int) moldCallback.bounds.bottom;
            // The mold paths are also drawn on the overlay canvas with the given paint; in
            // ThumbnailDrawJob that canvas wraps the bitmap later passed to drawCombined.
            MoldRenderer.drawPathsXor(this.overlayCanvas, moldCallback.paths, paint);
            // Returns mold width over the item's scaled width: bounds 150 wide on a 300-wide item
            // give 0.5.
            return (double) (moldCallback.bounds.width() / moldCallback.item.getScaledWidth());
        }
    }

    private static final boolean debugLog = DebugFlags.debug;

    protected Mold moldData;
    protected MoldThumbnail moldThumbnail;
    protected MoldThumbnail.MoldRenderState drawCallback;
    protected float moldLeft, moldTop;
    private float moldRight, moldBottom;
    protected MoldRenderer renderState;

    public MoldThumbRenderer(Bitmap destination, RectF target, float targetScale, MoldThumbnail moldThumb, Mold op, MoldThumbnail.MoldRenderState callback, ImageRequest idealSize, TaskHost listener, float left, float top, float right, float bottom) {
        super(destination, target, targetScale, moldThumb, idealSize, listener);
        moldData = op;
        moldThumbnail = moldThumb;
        drawCallback = callback;
        moldLeft = left;
        moldTop = top;
        moldRight = right;
        moldBottom = bottom;
    }

    @Override
    protected final BitmapPool getBitmapPool() {
        return null;
    }

    @Override
    protected final CacheLayers getLoader() {
        // Caches exist only when params is an EffectProvider; otherwise this returns null.
        return !(params instanceof EffectProvider) ? null : ((EffectProvider) params).getMoldThumbnailCaches();
    }

    @Override
    protected final String getTag() {
        return "SeqMoldRenderer";
    }

    @Override
    public final PaintHolder createCallback(DataSource job) {
        // Reuses the job's shape renderer when its transform is a RendererSet, else null so load
        // creates one.
        return !(job.getTransform() instanceof RendererSet) ? null : ((RendererSet) job.getTransform()).shapeRenderer;
    }

    @Override
    public final Object load(CancelableTask job) throws Exception {


        ImageRequest targetSize;          // The target size of the cached bitmap
        ImageRequest bmpSize;             // The size requested when loading the photo

        startTiming();
        // Get the render state and hand it to the mold callback
        renderState = (MoldRenderer) createCallback((DataSource) job);
        // A fresh renderer keeps drawMold and the callback from ever seeing null.
        if (renderState == null) {
            renderState = new MoldRenderer();
        }
        drawCallback.renderer = renderState;

        Canvas destCanvas = new Canvas(bitmap);

        if (debugLog) {
            Crashlytics.log(Log.DEBUG, "SeqMoldRenderer", "Requested size: " + options.width + " " + options.height);
        }

        // Determine the target size
        targetSize = buildOptions(
                options.width, options.height, new SizeF(moldData.getSourceWidth(), moldData.getSourceHeight())
        );
        // Check whether we have the cached bitmap and skip rendering if so
        BitmapEntry cached = loadBitmap(job, targetSize);
        // A cache hit draws straight from the entry and returns before finishTiming.
        if (cached != null) {
            drawFromCache(job, cached, destCanvas, targetSize);
            return null;
        }

        // Do the photo loading jobs
        SharedBitmapLoader unfilteredLoader = new SharedBitmapLoader(params);
        if (moldData.photo != null) {

            SizeF photoSize = drawCallback.getSize();
            // A null or empty size from the callback falls back to the target size; both sides are
            // rounded, so 199.6 becomes 200.
            if (photoSize == null || photoSize.isEmpty()) {
                photoSize = new SizeF(targetSize.width, targetSize.height);
            }

            bmpSize = new ImageRequest((int) Math.round(photoSize.width), (int) Math.round(photoSize.height));

            // The sample size is copied only when the thumbnail has a loader.
            if (moldThumbnail.getLoader() != null) {
                bmpSize.sampleSize = moldThumbnail.getLoader().sampleSize;
            }

            // Passes drawCallback, whose renderer was set above, along with the photo and the
            // rounded request.
            unfilteredLoader.loadSynchronously(drawCallback, moldData.photo, bmpSize);
        } else {
            // No photo. Draw mold
            drawMold(destCanvas);
        }
        finishTiming();

        return null;
    }

    // Fills the mold shape with the background color
    private void drawMold(Canvas dest) {
        // Uses renderState's paint, so load must set renderState first; the fill style and
        // background color stay on that shared paint afterwards.
        List<Path> paths = MoldRenderer.toPaths(moldLeft, moldTop, moldRight, moldBottom, moldData.getScaledMold());
        Paint targetPaint = renderState.paint;
        targetPaint.setDither(true);
        targetPaint.setAntiAlias(true);
        targetPaint.setFilterBitmap(true);
        targetPaint.setStyle(Paint.Style.FILL);
        targetPaint.setColor(MoldRenderer.backgroundColor);
        for (Path p : paths) {
            dest.drawPath(p, targetPaint);
        }
    }
}
