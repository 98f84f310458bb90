/*
 * Draws one PDF page into a caller-supplied output bitmap within a bounds rect, preferring a
 * cached rendering. On a cache hit, the cached bitmap is promoted to the memory cache if needed
 * and drawn scaled into bounds, unless the job is cancelled. On a miss, the page is rendered
 * straight into the output bitmap with a vertically flipped transform, and the result is not put
 * into the memory or disk cache here. load returns null in every case, so the result lives only in
 * outputBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.VectorImage;
import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public final class PdfBitmapDrawJob extends PdfPhotoItem {
    private static final boolean DEBUG = DebugFlags.enabled;
    protected Bitmap outputBitmap;
    protected RectF bounds;
    protected float scale;
    protected Paint paint;

    @Override
    public final Object load(CancelableTask job) throws Exception {
        // Without an output bitmap there is nowhere to draw, so the job does nothing.
        if (outputBitmap != null) {
            Canvas canvas = new Canvas(outputBitmap);
            BitmapEntry bitmap = null;
            bitmap = loadBitmap(job, options);
            if (bitmap != null) {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "PdfBitmapDrawJob",
                            "VectorImage Bitmap found in cache. No need to decode PDF. Cache ID = "
                                    + describeCacheId(options));
                }
                if (DEBUG) {
                    if (bitmap instanceof RecyclableBitmapEntry) {
                        Crashlytics.log(Log.DEBUG, "PdfBitmapDrawJob",
                                "Reuse a bitmap in BitmapPool for cached VectorImage");
                    }
                }
                // An entry found outside the memory cache is promoted there before use.
                if (!foundInMemCache) {
                    bitmap = promoteToMemCache(bitmap, options);
                }
                // A cancelled job skips drawing but still recycles the entry below.
                if (job.isCancelled()) {
                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, "PdfBitmapDrawJob", "Canceling PDF decode for "
                                + cacheKey + ", page " + pageNumber);
                    }
                } else {
                    canvas.drawBitmap(bitmap.bitmap, null, bounds, paint);
                }
                // The cached entry is recycled once drawn, since its pixels now live in
                // outputBitmap.
                recycleAll(bitmap);
            } else {
                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "PdfBitmapDrawJob",
                            "VectorImage Bitmap not found in cache. Needs to decode PDF. Cache ID = "
                                    + describeCacheId(options));
                }
                boolean openedDocument = false;
                VectorImage photo = (VectorImage)this.photo;
                // A document is opened only when none is held, and openedDocument records this so
                // that only a document opened here is closed afterwards.
                if (document == null) {
                    if (openDocument(cacheKey) != 0) {
                        if (DEBUG) {
                            Crashlytics.log(Log.WARN, "PdfBitmapDrawJob",
                                    "Failed to open PDF document " + cacheKey);
                        }
                        // A failed open ends the job with nothing drawn.
                        return null;
                    }
                    openedDocument = true;
                }

                if (document != null) {
                    Page page = document.GetPage(pageNumber);
                    if (page != null) {
                        if (DEBUG) {
                            Crashlytics
                                    .log(Log.DEBUG,
                                            "PdfBitmapDrawJob",
                                            String.format(
                                                    "Vector image - decoding PDF - pdfSize= %f, %f",
                                                    document.GetPageWidth(pageNumber),
                                                    document.GetPageHeight(pageNumber)));
                        }
                        SizeF size = new SizeF(document.GetPageWidth(pageNumber),
                                document.GetPageHeight(pageNumber));
                        // Updates request.targetSize with the page size
                        buildOptions(options.width, options.height, size);
                        photo.setOriginalSize(options.targetSize);
                        // The scale fits the page height to bounds: bounds 300 high over a page
                        // 792 high gives about 0.379, and the width follows by the same factor.
                        float renderScale = bounds.height() / document.GetPageHeight(pageNumber);

                        // Flip vertically: PDF coordinates start at the bottom
                        Matrix ctm = new Matrix(renderScale, -renderScale, bounds.left,
                                bounds.top + document.GetPageHeight(pageNumber) * renderScale);
                        // The y offset is bounds.top plus the scaled page height, which is
                        // bounds.bottom, so page y 0 lands at the bottom of bounds; with top 50
                        // and height 300 it sits at 350.
                        page.RenderToBmp(outputBitmap, ctm);
                        // Premultiply the alpha channel
                        BMP bmp = new BMP();
                        bmp.Create(outputBitmap);
                        bmp.MulAlpha();
                        bmp.Free(outputBitmap);

                        // Frees the matrix and page after rendering; the document is closed only
                        // if this call opened it, even when the page was missing.
                        ctm.Destroy();
                        page.Close();
                    }
                    if (openedDocument) {
                        closeDocument();
                    }
                }
            }
        }
        return null;
    }

    public PdfBitmapDrawJob(Bitmap outputBitmap, RectF bounds, float scale, VectorImage photo,
            String paper,
            Document document, int pageNumber, ImageRequest request, TaskHost taskHost) {
        super(photo, paper, document, pageNumber, request, taskHost);
        this.outputBitmap = outputBitmap;
        this.bounds = bounds;
        this.scale = scale;
    }
}
