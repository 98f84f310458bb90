/*
 * A bitmap job for a vector image backed by a PDF, which can open a PDF from a file path and close
 * it again. It also chooses the cache layers and the bitmap pool for its photo from the job's
 * params. Both lookups apply only when params is an EffectProvider, and otherwise return null.
 * Sticker, LabelBackground and Pattern photos use their own caches or pool when the provider has
 * them, and otherwise fall back to the photo caches or the shared photo pool. FrameImage photos
 * use the frame caches and pool with no fallback, and other photo types get null caches.
 */
package unnamed;

import android.text.TextUtils;

import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.VectorImage;
import com.zalsavel.fuzel.lib.photo.FrameImage;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;

public abstract class PdfPhotoItem extends BaseBitmapJob {
    private static final boolean loggable = DebugFlags.enabled;
    public Document document;
    public int pageNumber;
    /**
     * Backs document while a PDF opened by openDocument is in use; closeDocument closes it after
     * the document.
     */
    protected PDFFileStream fileStream = null;

    public PdfPhotoItem(VectorImage image, String source,
                        Document document, int pageNumber, ImageRequest request,
                        TaskHost taskHost) {
        super(image, source, request, taskHost);
        this.document = document;
        this.pageNumber = pageNumber;
    }

    /**
     * Returns -1 for a null or empty path or when the file stream cannot be opened, otherwise the
     * code from Document.OpenStream, with 0 meaning success. Any document already held is closed
     * first, even if the new open then fails.
     */
    public final int openDocument(String path) {
        int result = -1;
        if (!TextUtils.isEmpty(path)) {
            closeDocument();
            this.document = new Document();
            this.fileStream = new PDFFileStream();
            if (this.fileStream.open(path)) {
                result = this.document.OpenStream(this.fileStream, null);
                // A non-zero open result closes and nulls both the document and its stream, so the
                // failed call holds no half-opened PDF.
                if (result != 0) {
                    this.document.Close();
                    this.document = null;
                    this.fileStream.close();
                    this.fileStream = null;
                } else {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Each field is closed only if set and is then nulled, so a second call does nothing more.
     */
    public final void closeDocument() {
        if (this.document != null) {
            this.document.Close();
            this.document = null;
        }
        if (this.fileStream != null) {
            this.fileStream.close();
            this.fileStream = null;
        }
    }

    @Override
    public final CacheLayers getLoader() {
        CacheLayers cacheConfig;
        if (!(this.params instanceof EffectProvider)) {
            cacheConfig = null;
        } else {
            EffectProvider effectProvider = (EffectProvider) this.params;
            if ((this.photo instanceof Sticker))
                if (effectProvider.getStickerCaches() != null)
                    cacheConfig = effectProvider.getStickerCaches();
                else
                    cacheConfig = effectProvider.getPhotoCaches();
            else if ((this.photo instanceof LabelBackground))
                if (effectProvider.getLabelBackgroundCaches() != null)
                    cacheConfig = effectProvider.getLabelBackgroundCaches();
                else
                    cacheConfig = effectProvider.getPhotoCaches();
            else if ((this.photo instanceof Pattern))
                if (effectProvider.getPatternCaches() != null)
                    cacheConfig = effectProvider.getPatternCaches();
                else
                    cacheConfig = effectProvider.getPhotoCaches();
            else if ((this.photo instanceof FrameImage))
                cacheConfig = effectProvider.getFrameImageCaches();
            else
                cacheConfig = null;
        }
        return cacheConfig;
    }

    @Override
    public final BitmapPool getBitmapPool() {
        BitmapPool bitmapPool = null;
        if ((this.params instanceof EffectProvider)) {
            EffectProvider effectProvider = (EffectProvider) this.params;
            // FrameImage photos take the frame pool directly, even when it is null, without the
            // shared-pool fallback used below.
            if ((this.photo instanceof FrameImage)) {
                if (effectProvider != null)
                    bitmapPool = effectProvider.getFrameImagePool();
            } else {
                BitmapPool typedPool;
                if ((this.photo instanceof Sticker)) {
                    if (effectProvider != null)
                        typedPool = effectProvider.getStickerPool();
                    else
                        typedPool = null;
                } else if ((this.photo instanceof LabelBackground)) {
                    if (effectProvider != null)
                        typedPool = effectProvider.getLabelBackgroundPool();
                    else
                        typedPool = null;
                } else if ((this.photo instanceof Pattern)) {
                    if (effectProvider != null)
                        typedPool = effectProvider.getPatternPool();
                    else
                        typedPool = null;
                } else {
                    typedPool = null;
                }
                // Fall back to the shared pool when the photo type has none of its own
                if (typedPool == null) {
                    if (effectProvider != null)
                        bitmapPool = effectProvider.getSharedPhotoPool();
                } else {
                    bitmapPool = typedPool;
                }
            }
        }
        return bitmapPool;
    }

    /**
     * Only delegates to the base class; being final, it cannot be changed by subclasses.
     */
    @Override
    public final void setPhoto(PhotoItem item) {
        super.setPhoto(item);
    }
}
