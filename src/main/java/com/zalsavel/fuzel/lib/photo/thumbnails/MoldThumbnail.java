/*
 * Renders a mold thumbnail by drawing the mold's photo with MoldRenderer into a bitmap sized to
 * the mold's integer bounds. MoldRenderState works out the geometry in layout(): scaled paths,
 * bounds rebased to the origin, the view-to-mold scale and the photo's fit rotation and
 * translation. Later it receives the loaded photo bitmap and draws it. MoldRenderTask.load()
 * either passes a cached entry straight to that state or has a SharedBitmapLoader load into it,
 * then polls the state's done flag and wraps the state's bitmap as the result. A mold without a
 * photo yields a plain black bitmap of the requested size.
 */
package com.zalsavel.fuzel.lib.photo.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.Thumbnail;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BitmapEntry;
import unnamed.SharedBitmapLoader;
import unnamed.BitmapPool;
import unnamed.BitmapCache;
import unnamed.BitmapCache.PoolEntry;
import unnamed.Cancelable;
import unnamed.CacheKey;
import unnamed.CachedBitmapRenderer;
import unnamed.CancelableTask;
import unnamed.CollageLayout;
import unnamed.DataSource;
import unnamed.RenderListener;
import unnamed.PhotoFitUtils;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.Mold;
import unnamed.MoldRenderer;
import unnamed.MoldRenderer.Point3;
import unnamed.MoldThumbRenderer;
import unnamed.PaintHolder;
import unnamed.SizeF;
import unnamed.TaskHost;
import unnamed.ThumbnailSizer;
import unnamed.TraceConfig;

/**
 * Thumbnail for one Mold. The scale and offset set here reach rendering only through createBitmap,
 * which hands them to MoldThumbRenderer.
 */
public class MoldThumbnail extends Thumbnail {

    /**
     * Supplies the mold id and photo for the cache key, and the item that both task types render.
     */
    public Mold mold;

    private static final boolean DEBUG = TraceConfig.enabled;

    /**
     * Must be assigned and laid out before a MoldRenderTask loads a mold that has a photo, because
     * load() reads its size and delivers bitmaps into it.
     */
    public MoldRenderState renderState;

    /**
     * Defaults of 1 for scale and 0 for offset are what MoldThumbRenderer receives until setScale
     * or setOffset is called.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    private float offsetX = 0;
    private float offsetY = 0;

    public final void setScale(float x, float y) {
        this.scaleX = x;
        this.scaleY = y;
    }

    public final void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Geometry for one mold render, filled by layout(), plus the receiver of the loaded photo
     * bitmap. layout() must run before onBitmapEntryLoaded() or getSize().
     */
    public static class MoldRenderState extends RenderListener {
        public Mold item;

        public Matrix matrix;
        public MoldRenderer renderer;
        public List<Path> paths;
        protected Paint paint;
        private RectF viewBounds;  // view bounds

        /**
         * After computeScale this is rebased so its top-left is 0,0. The int edges below keep the
         * truncated pre-offset values, so right - left is the output width: for example, 10.7 to
         * 110.2 gives 10 and 110, a width of 100.
         */
        public RectF bounds;  // mold bounds
        public int left;
        public int top;
        public int right;
        public int bottom;

        /**
         * rotation and the two translations come from the photo fit in layout(); scaleFactor is
         * recomputed each time a bitmap arrives.
         */
        public double rotation;
        public double scaleFactor;
        public double translateX;
        public double translateY;

        public double scale = 1;

        /**
         * Set by both the success and failure callbacks and polled by MoldRenderTask.load() on the
         * loader's thread. AtomicBoolean makes that cross-thread read see the write.
         */
        public AtomicBoolean done = new AtomicBoolean(false);

        // output
        public Bitmap bitmap;

        public MoldRenderState(Mold item) {
            this.item = item;
            this.matrix = new Matrix();
            this.rotation = 0;
            this.scaleFactor = 1;
            this.translateX = 0;
            this.translateY = 0;
        }

        public final void setPaint(Paint paint) {
            this.paint = paint;
        }

        @Override
        public void onBitmapEntryLoaded(String cacheId, int resId, SizeF size, BitmapEntry bitmapEntry) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "MoldThumbnail", "Bitmap of photo " + cacheId
                        + " loaded for mold thumb " + item.moldId);
            }
            final Bitmap bitmap = bitmapEntry.bitmap;
            entry = bitmapEntry;

            // The output is sized from the truncated bounds, for example left 10, right 110, top
            // 5, bottom 65 gives 100x60. Bitmap.createBitmap throws if either side comes out as
            // zero.
            this.bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "MoldThumbnail", "True bitmap size: "
                        + (right - left) + " " + (bottom - top));
            }

            // The scale maps the decoded bitmap's size onto the target size, which is the photo's
            // size times the layout scale, or the mold bounds when the photo's size is unknown.
            SizeF targetSize = getTargetSize(scale);
            this.scaleFactor = MoldRenderer.computeScale(
                    bitmap.getWidth(), bitmap.getHeight(), targetSize.width, targetSize.height);

            // Post-concatenation applies these in call order: rotate about the origin, then scale
            // about the origin, then translate. So the translation is not scaled. The matrix is
            // not reset here, so each call adds onto what it already holds.
            matrix.postRotate((float) rotation);
            matrix.postScale((float) scaleFactor, (float) scaleFactor, 0, 0);
            matrix.postTranslate((float) translateX, (float) translateY);

            PhotoItem photo = item.photo;
            // An already set renderer is reused; only its inputs are replaced below.
            if (renderer == null) {
                renderer = new MoldRenderer();
            }

            renderer.bitmap = bitmap;
            renderer.bounds = bounds;
            renderer.flipVertical = photo.isFlippedVertically();
            renderer.flipHorizontal = photo.isFlippedHorizontally();
            renderer.baseMatrix = matrix;

            Canvas canvas2 = new Canvas(this.bitmap);
            MoldRenderer.drawLayers(renderer, canvas2, null);

            // The source entry is recycled once it has been drawn, so only this.bitmap outlives
            // the call. done is set last so a poller sees a finished bitmap.
            bitmapEntry.recycle();
            done.set(true);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public final void onLoadFailed(String cacheId, int resId, Throwable ex) {
            // A failed load still releases the poller. bitmap stays null, which load() then wraps
            // as the result.
            done.set(true);
        }

        /**
         * Returns before computing anything if the mold has no scaled polygon. Without a photo the
         * geometry is set but the size is not.
         */
        public final void layout(CollageLayout collageGrid, RectF viewBounds) {
            this.viewBounds = viewBounds;
            MultiPolygon polygon = item.getScaledMold();
            if (polygon == null) return;

            scale = computeScale(collageGrid, viewBounds, polygon, paint);

            PhotoItem photo = item.photo;
            if (photo != null) {
                float cachedW = bounds.width();
                float cachedH = bounds.height();
                // The fit uses the rebased bounds, so only their width and height matter. The x of
                // the result is taken as the rotation, and y and z as the translation.
                Point3 point3 = PhotoFitUtils.computeFitResult(item, photo, cachedW, cachedH);
                rotation = point3.x;
                translateX = point3.y;
                translateY = point3.z;
                SizeF targetSize = getTargetSize(scale);
                setSize(targetSize.width, targetSize.height);
            }
        }

        /**
         * Builds the paths in view coordinates, records the integer edges, then shifts everything
         * to the origin. The return value is mold-bounds width over the mold's scaled width: 200
         * over 400 gives 0.5.
         */
        public double computeScale(CollageLayout collageGrid, RectF viewBounds, MultiPolygon polygon, Paint paint) {
            // round down to integer dimensions
            paths = MoldRenderer.toPathsScaled(collageGrid, polygon, viewBounds);
            bounds = MoldRenderer.getBounds(paths);
            left = (int) bounds.left;
            top = (int) bounds.top;
            right = (int) bounds.right;
            bottom = (int) bounds.bottom;
            // The paths are offset before the bounds because -bounds.left is read at call time.
            // Shifting the bounds first would make the path offset zero.
            MoldRenderer.offsetPaths(paths, -bounds.left, -bounds.top);
            bounds.offset(-bounds.left, -bounds.top);
            return this.bounds.width() / item.getScaledWidth();
        }

        /**
         * Example: a 4000x3000 photo at scale 0.05 gives 200x150. The result is null with no
         * photo, or when the photo's size is unknown and bounds is not yet set.
         */
        public final SizeF getTargetSize(double scale) {
            SizeF targetSize = null;
            PhotoItem photo = item.photo;
            if (photo != null) {
                if (photo.getWidth() > 0 && photo.getHeight() > 0) {
                    targetSize = new SizeF(photo.getWidth() * scale,
                            photo.getHeight() * scale);
                } else if (bounds != null) {
                    targetSize = new SizeF(bounds.width(), bounds.height());
                }
            }
            return targetSize;
        }

        @Override
        public final void setSize(double w, double h) {
            this.width = w;
            this.height = h;
        }

        @Override
        public final SizeF getSize() {
            // View bounds are truncated to ints before the size is fitted against the mold bounds.
            return ThumbnailSizer.fitWithinBudget(width, height, bounds, (int) viewBounds.width(), (int) viewBounds.height());
        }
    }

    @Deprecated
    static final class MoldRenderTask extends CachedBitmapRenderer {
        protected Bitmap canvasBitmap;

        private Mold item;

        public MoldRenderTask(MoldThumbnail thumbnail, Mold item, ImageRequest request, TaskHost host) {
            super(thumbnail, request, host);
            this.item = item;
        }

        @Override
        public final PoolEntry getPhotoCacheKey(PhotoItem photo) {
            if (photo == null || getMemEntries() == null) {
                return null;
            }
            for (BitmapCache cache : getMemEntries()) {
                if (cache != null) {
                    if (cache.getEntry(photo.getBaseName()) != null) {
                        return cache.getEntry(photo.getBaseName());
                    }
                }
            }
            return null;
        }

        @Override
        protected final void ensureCacheId(PhotoItem item) {
            if (item.originalSize == null) {
                PoolEntry entry = getPhotoCacheKey(item);
                item.setOriginalSize(entry != null ? entry.dimensions : null);
            }
        }

        @Override
        public final PaintHolder createCallback(DataSource dataSource) {
            return null;
        }

        @Override
        protected final BitmapPool getBitmapPool() {
            return null;
        }

        @Override
        public final Object load(CancelableTask task) throws Exception {
            MoldThumbnail thumb = (MoldThumbnail) this.photo;

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "MoldThumbnail", "Requested size: " + this.options.width
                        + " " + this.options.height);
            }
            final ImageRequest renderRequest = buildOptions(this.options.width, this.options.height,
                    new SizeF(this.options.width, this.options.height));

            SharedBitmapLoader loader = new SharedBitmapLoader(this.params);

            PhotoItem photo = item.photo;
            MoldRenderState renderState = thumb.renderState;

            if (photo != null) {

                SizeF computedSize = renderState.getSize();
                // The state's computed size wins; the request size is used only when that is null
                // or empty. The result serves only to choose resId.
                final SizeF targetSize = computedSize == null || computedSize.isEmpty() ?
                        new SizeF(renderRequest.width, renderRequest.height) : computedSize;

                ensureCacheId(photo);

                final int resId = photo.findGridIndex(targetSize.width, targetSize.height, photo.originalSize);

                BitmapEntry entry = loadBitmap(task, renderRequest);

                if (entry != null) {
                    // Checked right after the load so a cancelled task frees the entry and any
                    // canvas bitmap without drawing.
                    if (task.isCancelled()) {
                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "MoldThumbnail", "Canceling MoldThumbnail rendering: "
                                    + describeCacheId(renderRequest));
                        }
                        cancelRendering(entry);
                        return  null;
                    }

                    CacheKey ownerKey = renderState.getBitmapRef();
                    CacheKey childKey = entry.cacheKey;

                    BitmapCache memCache = getFirstMemEntry();
                    // replaceEntry is called only when the first memory cache is full, pairing the
                    // render state's key with the loaded entry's key.
                    if (memCache != null && memCache.isFull()) {
                        memCache.replaceEntry(ownerKey, childKey);
                    }

                    // The callback uses only the entry. The photo id is logged, and resId and the
                    // size go unused there.
                    renderState.onBitmapEntryLoaded(photo.getId(), resId, photo.originalSize, entry);
                } else {
                    // Slow path. we render thumbnail ourselves
                    loader.loadSynchronously(renderState, photo, renderRequest);
                }

                // busy-wait until the render state is done or the task gets cancelled
                while (true) {
                    // canvasBitmap is the state's bitmap, or null if the load failed.
                    if (renderState.done.get()) {
                        canvasBitmap = renderState.getBitmap();
                        break;
                    }
                    else if (task.isCancelled()) {
                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "MoldThumbnail", "Canceling MoldThumbnail rendering: "
                                    + describeCacheId(renderRequest));
                        }

                        cancelRendering(entry);

                        Cancelable imageTask = renderState.getImageTask();
                        if (imageTask != null) {
                            imageTask.cancel();
                        }

                        // A delivery that finished during cancellation has its entry released so
                        // it is not left held.
                        if (renderState.done.get()) {
                            renderState.releaseEntry();
                        }

                        return null;
                    }
                }
            }
            else {
                // With no photo there is nothing to load, so the result is a black bitmap of
                // exactly the requested size.
                canvasBitmap = Bitmap.createBitmap(renderRequest.width, renderRequest.height, Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(canvasBitmap);
                canvas2.drawColor(Color.BLACK);
            }

            BitmapEntry result = new BitmapEntry(null, canvasBitmap);
            return result;
        }

        private void cancelRendering(BitmapEntry entry) {
            // Recycles the loaded entry, then the canvas bitmap if one exists and is not already
            // recycled.
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "MoldThumbnail", "Canceling MoldThumbnail rendering: "
                        + this.photo.getBaseName());
            }
            recycleAll(new BitmapEntry[]{entry});

            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                canvasBitmap.recycle();
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "MoldThumbnail", "Recycle MoldThumbnail's canvas bitmap");
                }
            }
        }
    }

    public MoldThumbnail(Mold mold) {
        // No path or id is passed up; identity comes from getBaseName().
        super(null, 0);
        this.mold = mold;
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest request, TaskHost host) {
        return new MoldRenderTask(this, mold, request, host);
    }

    @Override
    public final Loader<BitmapEntry> createBitmap(Bitmap bitmap, RectF bounds, float scale, ImageRequest request, TaskHost host) throws Exception {
        // The current scale, offset and renderState are passed in, so they must be set before this
        // is called.
        return new MoldThumbRenderer(bitmap, bounds, scale, this, mold, renderState, request, host,
                scaleX, scaleY, offsetX, offsetY);
    }

    @Override
    public final String getHashedPath() {
        // Same string as getBaseName(), so the path changes whenever the mold's photo changes.
        return getBaseName();
    }

    @Override
    public final String getBaseName() {
        // Also the hashed path, so a different photo gives a different key. Mold id 7 with photo
        // base name "beach" gives "7_beach"; with no photo, just "7".
        return mold.moldId + (mold.photo != null ? "_" + mold.photo.getBaseName() : "");
    }
}
