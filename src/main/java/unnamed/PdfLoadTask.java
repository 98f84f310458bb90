/*
 * Loads a bitmap for a sticker, pattern or label background whose image is stored as a PDF. The
 * item's asset is looked up in AssetRepository, and its PDF is opened into the pdfDocument and
 * fileStream fields. The item's own task then decodes it with this task passed in, and the
 * document is closed again. runInBackground goes through loadBitmap and only returns the entry.
 * runTask also checks cancellation and hands the result to every BitmapContext still reachable
 * through the weak references.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.VectorImage;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.PdfVectorImage;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;

import java.lang.ref.WeakReference;
import java.util.Collection;

public final class PdfLoadTask extends RenderEngine {

    private static String TAG = "SimplePdfTask";

    private static final boolean DEBUG = LoaderDebug.enabled;

    private Document pdfDocument;

    @Override public final Object runInBackground(Object[] params) throws Exception
    {
        return loadBitmap(params);
    }

    @Override
    public final BitmapEntry loadBitmap(Object... params) throws Exception
    {
        BitmapEntry entry;
        // params must hold the PhotoItem first and the ImageRequest second; both are kept in
        // inherited fields, which the decode below reads.
        photoItem = (PhotoItem) params[0];
        loadOptions = (ImageRequest) params[1];
        AssetWrapper asset;
        // Only these three item kinds have an asset lookup; any other item yields null before any
        // file is opened.
        if (photoItem instanceof Sticker) {
            asset = AssetRepository.getInstance().getStickerAsset(((Sticker) photoItem).assetId);
        } else if (photoItem instanceof Pattern) {
            asset = AssetRepository.getInstance().getPatternAsset(((Pattern) photoItem).assetId);
        } else if (photoItem instanceof LabelBackground) {
            asset = AssetRepository.getInstance().getLabelAsset(((LabelBackground) photoItem).assetId);
        } else {
            asset = null;
        }

        if (asset == null) {
            return null;
        }
        else if(this.openDocument(asset.getPdfPath()) != 0)
        {
            entry = null;
        }
        else {

            // Only a PdfVectorImage is given the open document, page 0 and the file path before
            // its task runs.
            if (photoItem instanceof PdfVectorImage) {
                ((PdfVectorImage) photoItem).document = this.pdfDocument;
                ((PdfVectorImage) photoItem).pageIndex = 0;
                ((PdfVectorImage) photoItem).pdfPath = asset.getPdfPath();
            }
            try {
                entry = (BitmapEntry) this.photoItem.createTask(this.loadOptions, this.loaderConfig).load(this);
            } finally {
                this.closeDocument();
            }
        }
        return entry;
    }

    public PdfLoadTask(BitmapContext context, TaskHost host) {
        super(context, host);
    }

    // returns 0 on success, -1 if the file cannot be opened, otherwise the document's error code
    private int openDocument(String filePath){
        // Any document from an earlier call is closed first, so each task holds at most one
        // document.
        this.closeDocument();
        this.pdfDocument = new Document();
        this.fileStream = new PDFFileStream();
        if(this.fileStream.open(filePath)){
            int code = this.pdfDocument.OpenStream(this.fileStream, null);
            if(code != 0){
                // A nonzero code from OpenStream is passed back to the caller after the partly
                // opened document is released.
                this.closeDocument();
                return code;
            }

            return 0;
        }

        return -1;
    }

    private void closeDocument(){
        // Each handle is closed and nulled only if present, so calling this a second time does
        // nothing.
        if(this.pdfDocument != null){
            this.pdfDocument.Close();
            this.pdfDocument = null;
        }

        if(this.fileStream != null){
            this.fileStream.close();
            this.fileStream = null;
        }
    }

    private PDFFileStream fileStream = null;

    @Override
    public final Object runTask(final Object... params) {
        BitmapEntry result = null;
        this.photoItem = (PhotoItem) params[0];
        this.loadOptions = (ImageRequest) params[1];

        // The set of contexts is read once, before loading, and reused both for delivery and for
        // failure reports.
        Collection<WeakReference<BitmapContext>> contextRefs = this.getContextRefs();

        try {
            AssetWrapper asset;
            if (photoItem instanceof Sticker) {
                asset = AssetRepository.getInstance().getStickerAsset(((Sticker) photoItem).assetId);
            } else if (photoItem instanceof Pattern) {
                asset = AssetRepository.getInstance().getPatternAsset(((Pattern) photoItem).assetId);
            } else if (photoItem instanceof LabelBackground) {
                asset = AssetRepository.getInstance().getLabelAsset(((LabelBackground) photoItem).assetId);
            } else {
                asset = null;
            }
            if(asset == null){
                return null;
            }

            if(this.openDocument(asset.getPdfPath()) != 0){
                return null;
            }

            if (photoItem instanceof VectorImage) {
                ((PdfVectorImage) photoItem).document = this.pdfDocument;
                ((PdfVectorImage) photoItem).pageIndex = 0;
                ((PdfVectorImage) photoItem).pdfPath = asset.getPdfPath();
            }

            // Cancellation is checked before decoding and again after it, so a result decoded for
            // a cancelled task is released rather than delivered.
            if (isCancelled()) {
                this.closeDocument();
                return null;
            } else {
                result = (BitmapEntry) this.photoItem.createTask(this.loadOptions, this.loaderConfig).load(this);
                this.closeDocument();
                if (isCancelled()) {
                    this.releaseEntry(result);
                    return null;
                }
            }

            if (result == null) {
                return null;
            }

            boolean noContext = true;
            for (WeakReference<BitmapContext> ref : contextRefs) {
                BitmapContext ctx = ref.get();
                if (ctx != null) {
                    ctx.getImageTask();
                    // When the recycler is full, the context's current bitmap reference is passed
                    // to replaceEntry together with the new entry's cache key.
                    if (this.recycler != null && this.recycler.isFull())
                        this.recycler.replaceEntry(ctx.getBitmapRef(), result.cacheKey);

                    if (DEBUG && this.loadOptions.targetSize != null)
                        Crashlytics.log(Log.DEBUG, TAG, "Decoded bitmap with original size: (" + loadOptions.targetSize.width + ", " + loadOptions.targetSize.height + ")");

                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, TAG, "Decoded bitmap with size: (" + result.bitmap.getWidth() + ", " + result.bitmap.getHeight() + ")");
                    }

                    // Each live context receives the same entry, keyed by the item id, size index
                    // and target size; a single delivery is enough to clear noContext.
                    ctx.onBitmapEntryLoaded(photoItem.getId(), this.loadOptions.sizeIndex, this.loadOptions.targetSize, result);
                    noContext = false;
                }
            }
            // nobody took the decoded bitmap
            if (noContext) {
                this.releaseEntry(result);
                result = null;
            }
        } catch (Exception e) {
            this.closeDocument();
            Crashlytics.log(Log.WARN, TAG, e.getMessage());
            for (WeakReference<BitmapContext> ref : contextRefs) {
                if (ref.get() == null) continue;
                ref.get().getImageTask();

                if (DEBUG && this.loadOptions.targetSize != null)
                    Crashlytics.log(Log.DEBUG, TAG, "Decoded bitmap with original size: (" + loadOptions.targetSize.width + ", " + loadOptions.targetSize.height + ")");
                if (result != null && result.bitmap != null) {
                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, TAG, "Decoded bitmap with size: (" + result.bitmap.getWidth() + ", " + result.bitmap.getHeight() + ")");
                    }
                } else {
                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, TAG, "Bitmap is null");
                    }
                }
                ref.get().onLoadFailed(photoItem.getId(), this.loadOptions.sizeIndex, e);
            }
        }
        return result;
    }

}
