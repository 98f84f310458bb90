/*
 * Produces a cached bitmap of one PDF page, sized from the page and the request's quality mode.
 * renderPdf gets a request from buildOptions and tries the caches. On a miss it renders the page
 * into a pooled bitmap, premultiplies alpha and stores the result in the memory and disk caches.
 * buildOptions returns a new request and also writes the target size and grid index into
 * this.options, so later calls reuse that state.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.VectorImage;
import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PdfBitmapJob extends PdfPhotoItem {
    private static final boolean DEBUG = DebugFlags.enabled;

    @Override
    public Object load(CancelableTask job) throws Exception {
        return renderPdf(job);
    }

    public PdfBitmapJob(VectorImage photo, String paper, Document document, int pageNumber,
            ImageRequest request, TaskHost taskHost) {
        super(photo, paper, document, pageNumber, request, taskHost);
    }

    /**
     * With no size given, this falls back to the photo's original size after ensureCacheId; any
     * known size is recorded on the photo and in the image info cache.
     */
    @Override
    protected ImageRequest buildOptions(int width, int height, SizeF size) {
        ImageRequest options = new ImageRequest(width, height, this.options.scaleX, this.options.scaleY,
                this.options.quality);
        if (size == null) {
            ensureCacheId(photo);
            size = photo.originalSize;
        }
        // targetSize is written before any null check, so a null size also clears it.
        this.options.targetSize = size;
        if (size != null) {
            photo.setOriginalSize(this.options.targetSize);
            ImageInfoCache infoStore = AppEnvironment.getInstance().cacheProvider.getImageInfoCache();
            if (infoStore != null) {
                infoStore.putImageInfo(photo, new BitmapCache.PoolEntry(-1, size));
            }
        }
        // With no usable size, only quality 3 changes the request, setting both sides to -1; other
        // qualities leave the request as constructed.
        if (size == null || size.isEmpty()) {
            if (this.options.quality == 3) {
                options.width = -1;
                options.height = -1;
            }
        } else {
            // A positive width and height fit the page into that box; otherwise the page size is
            // used with rounding, so 612.4 by 791.6 becomes 612 by 792.
            if (width > 0 && height > 0) {
                SizeF fitSize = BitmapUtils.scaleToFit(width, height, size);
                options.width = (int)Math.round(fitSize.width);
                options.height = (int)Math.round(fitSize.height);
            } else {
                options.width = (int)Math.round(size.width);
                options.height = (int)Math.round(size.height);
            }
            // The grid is built and the size index looked up only once; later calls reuse the
            // index stored in this.options.
            if (this.options.sizeIndex == -1) {
                photo.buildGrid(this.options.targetSize);
                this.options.sizeIndex = photo.findGridIndex(width, height, this.options.targetSize);
            }
            // && binds tighter than ||, so this means quality 1, or quality 0 with size mode 1; a
            // missing or empty grid size keeps the earlier width and height.
            if (this.options.quality == 1 || this.options.quality == 0 && getSizeMode() == 1) {
                SizeF gridSize = photo.getGridSizeAt(this.options.sizeIndex, this.options.targetSize);
                if (gridSize != null && !gridSize.isEmpty()) {
                    options.width = (int)Math.round(gridSize.width);
                    options.height = (int)Math.round(gridSize.height);
                }
            }
            // Quality 3 overrides every earlier choice with the page size times the request scale:
            // 612 by 792 at scale 1.5 gives 918 by 1188.
            if (this.options.quality == 3) {
                options.width = (int)Math.round(size.width * this.options.scaleX);
                options.height = (int)Math.round(size.height * this.options.scaleY);
            }
        }
        options.targetSize = this.options.targetSize;
        options.sizeIndex = this.options.sizeIndex;
        return options;
    }

    /**
     * Returns null when the document cannot be opened, the page is missing or the job is
     * cancelled; otherwise it returns the cached entry or the freshly rendered one.
     */
    public BitmapEntry renderPdf(CancelableTask job) throws Exception {

        // This first request uses the photo's stored original size, which may still be null before
        // the page has been read.
        ImageRequest request = buildOptions(this.options.width, this.options.height,
                photo.originalSize);
        BitmapEntry bitmap = loadBitmap(job, request);
        if (bitmap != null) {
            if (DEBUG) {
                Crashlytics
                        .log(Log.DEBUG, "PdfBitmapJob",
                                "VectorImage Bitmap found in cache. No need to decode PDF. Cache ID = "
                                        + describeCacheId(request));

                if (bitmap instanceof RecyclableBitmapEntry) {
                    Crashlytics
                            .log(Log.DEBUG, "PdfBitmapJob",
                                    "Reuse a bitmap in BitmapPool for cached VectorImage");
                }
            }
            if (!foundInMemCache) {
                bitmap = promoteToMemCache(bitmap, request);
            }
            // A cancelled job releases the cached entry instead of returning it.
            if (job.isCancelled()) {
                recycleAll(bitmap);
                bitmap = null;
            }
            return bitmap;
        }
        if (DEBUG) {
            Crashlytics.log(Log.DEBUG, "PdfBitmapJob",
                    "VectorImage Bitmap not found in cache. Needs to decode PDF. Cache ID = "
                            + describeCacheId(request));
        }
        boolean openedDocument = false;
        if (document == null) {
            if (openDocument(cacheKey) != 0) {
                if (DEBUG) {
                    Crashlytics.log(Log.WARN, "PdfBitmapJob", "Failed to open PDF document "
                            + cacheKey);
                }
                return null;
            }
            openedDocument = true;

        }

        if (document != null) {
            Page page = document.GetPage(pageNumber);
            if (page != null) {
                if (DEBUG) {
                    Crashlytics.log(
                            Log.DEBUG,
                            "PdfBitmapJob",
                            String.format("Vector image - decoding PDF - pdfSize= %f, %f",
                                    document.GetPageWidth(pageNumber),
                                    document.GetPageHeight(pageNumber)));
                }
                // Rebuilds the request from the real page size, replacing the one used for the
                // cache lookup.
                request = buildOptions(this.options.width, this.options.height, new SizeF(document
                        .GetPageWidth(pageNumber),
                        document.GetPageHeight(pageNumber)));
                // The scale fits the page height to the request height: 1188 over 792 gives 1.5,
                // and the width follows by the same factor.
                float renderScale = request.height / document.GetPageHeight(pageNumber);

                // Decode into a new bitmap from the bitmap pool
                BitmapEntry pooledBitmap = obtainBitmap(getBitmapPool(),
                        describeCacheId(request), request.width, request.height);
                Bitmap bitmap2 = pooledBitmap.bitmap;

                // Transparent white
                bitmap2.eraseColor(0x00FFFFFF);
                // Flip vertically: PDF coordinates start at the bottom
                Matrix ctm = new Matrix(renderScale, -renderScale, 0,
                        document.GetPageHeight(pageNumber) * renderScale);
                // The y offset of page height times scale moves page y 0 to the bottom row, about
                // request.height after rounding.
                page.RenderToBmp(bitmap2, ctm);

                // Update alpha channel faster

                BMP bmp = new BMP();
                bmp.Create(bitmap2);
                bmp.MulAlpha();
                bmp.Free(bitmap2);

                ctm.Destroy();
                page.Close();
                // A cancel after rendering hands the pooled bitmap to recycleAll and closes a
                // document opened here before returning null.
                if (job.isCancelled()) {
                    recycleAll(bitmap, pooledBitmap);
                    bitmap = null;
                    if (openedDocument) {
                        closeDocument();
                    }
                    return null;
                }

                // bitmap is still null here because a cache hit returned earlier, so the fresh
                // render is always offered to the memory cache; if putBitmap returns nothing, the
                // pooled entry is returned instead.
                if (bitmap == null) {
                    bitmap = putBitmap(photo, request, bitmap2);
                    if (bitmap != null) {
                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "PdfBitmapJob",
                                    "Put VectorImage bitmap to mem cache: "
                                            + describeCacheId(request));

                        }
                    } else {
                        bitmap = pooledBitmap;
                    }
                }
                // The disk write uses the raw rendered bitmap whichever entry is returned, and its
                // result only drives the debug log.
                if (writeDiskBitmap(photo, request, bitmap2)) {
                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, "PdfBitmapJob",
                                "Put VectorImage bitmap to disk cache: "
                                        + describeCacheId(request));
                    }
                }

            }
            // The document is closed only if this call opened it, including when the page was
            // missing.
            if (openedDocument) {
                closeDocument();
            }
        }
        return bitmap;
    }
}
