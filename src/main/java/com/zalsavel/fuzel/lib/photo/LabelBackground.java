/*
 * Renders a PDF page as the background behind a styled label, sizing the bitmap from the label's
 * text layout rather than from the caller's request. Callers set styledLabel before setLabelStyle,
 * which pushes the style's font, colour and shadow into that label's FontSettings and replaces
 * padding. createTask hands loading to the nested BackgroundDecoder, which tries the bitmap caches
 * first and otherwise opens the PDF, records the page size, renders, and stores the result in the
 * memory and disk caches. JSON carries only the padding.
 */
package com.zalsavel.fuzel.lib.photo;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppEnvironment;
import unnamed.BitmapEntry;
import unnamed.CancelableTask;
import unnamed.IdGenerator;
import unnamed.BitmapCache;
import unnamed.ImageInfoCache;
import unnamed.ImageRequest;
import unnamed.LabelFit;
import unnamed.LabelTextItem;
import unnamed.FontSettings;
import unnamed.Loader;
import unnamed.JsonConvertible;
import unnamed.PdfBitmapJob;
import unnamed.RecyclableBitmapEntry;
import unnamed.Padding;
import unnamed.SizeF;
import unnamed.TaskHost;
import unnamed.TextStyle;
import unnamed.TraceConfig;

public class LabelBackground extends SimpleVectorImage
{
    /**
     * Gates every Crashlytics log call in the decoder, so with tracing off no messages are built.
     */
    private static final boolean debug = TraceConfig.enabled;

    @Override
    public final JsonConvertible fromJson(JSONObject data) throws JSONException
    {
        return this.readLabelBackground(data);
    }

    @Override
    public final PhotoItem readJson(JSONObject data) throws JSONException
    {
        return this.readLabelBackground(data);
    }

    private LabelBackground(LabelBackground src)
    {
        super(src);
    }

    public LabelBackground(int assetId)
    {
        this.assetId = assetId;
        this.imageId = IdGenerator.nextRandomToken();
    }

    @Override
    public final String getBaseName()
    {
        this.getPathHash();
        // getPathHash runs first because cacheName is read right after. With no edit state the
        // name ends in a bare underscore, so hash h and asset 5 give label_bg_h_5_.
        return this.editState != null ? String.format("label_bg_%s_%d_%s", this.cacheName, this.assetId, this.editState.filterName) : String.format("label_bg_%s_%d_", this.cacheName, this.assetId);
    }

    public final LabelBackground readLabelBackground(JSONObject data) throws JSONException
    {
        // getString throws JSONException when the key is absent, and an empty string yields zero
        // padding on all four sides.
        String v = data.getString("backgroundPadding");
        if (TextUtils.isEmpty(v))
            this.padding = new Padding(0.0F, 0.0F, 0.0F, 0.0F);
        else
        {
            // Splitting on braces, commas and semicolons turns {1,2,3,4} into an empty leading
            // token plus four numbers, which is why exactly five tokens are required. The numbers
            // go to Padding in token order 2, 1, 4, 3, so that input gives Padding(2, 1, 4, 3). A
            // non-integer token throws NumberFormatException.
            String[] tokens = v.split("[{,;}]");
            if (tokens == null || tokens.length != 5)
                throw new IllegalArgumentException("Rectangular string is not correct: " + v);
            this.padding = new Padding(
                    Integer.valueOf(tokens[2].trim()).intValue(),
                    Integer.valueOf(tokens[1].trim()).intValue(),
                    Integer.valueOf(tokens[4].trim()).intValue(),
                    Integer.valueOf(tokens[3].trim()).intValue()
            );
        }

        return this;
    }

    @Override
    public final JSONObject toJson() throws JSONException
    {
        JSONObject data = new JSONObject();
        // Only the padding is written. A null padding throws NullPointerException here, so padding
        // has to be set by readLabelBackground or setLabelStyle first.
        data.put("backgroundPadding", this.padding.toString());
        return data;
    }

    public LabelTextItem styledLabel;

    public final void setLabelStyle(TextStyle labelStyle)
    {
        // labelStyle is assigned before the null check, so it stays set even when the call throws
        // for a missing styledLabel.
        this.labelStyle = labelStyle;

        if (this.styledLabel == null)
            throw new IllegalArgumentException("StyledLabel ref null. Call setStyledLabel before this.");

        FontSettings fs = this.styledLabel.textFormat;
        fs.fontName     = this.labelStyle.fileName;
        fs.fontColor    = this.labelStyle.fontColor;
        fs.shadowColor  = this.labelStyle.shadowColor;
        fs.shadowOffset = this.labelStyle.shadowOffset;

        // The padding comes from the style's iosPadding and replaces any value read from JSON.
        this.padding = new Padding(labelStyle.iosPadding);
    }

    public TextStyle labelStyle;
    public Padding padding;

    public final LabelBackground copyLabelBackground()
    {
        // The copy constructor goes through SimpleVectorImage, so styledLabel is not carried and
        // the copy starts with it null. padding and labelStyle are deep-copied below only when
        // present.
        LabelBackground c = new LabelBackground(this);
        try
        {
            if (this.padding != null)
                c.padding = padding.copy();

            if (this.labelStyle != null)
                c.labelStyle = this.labelStyle.copy();
        }
        catch (CloneNotSupportedException e)
        {
            // The exception is only printed, and the copy is still returned. If copying padding
            // throws, labelStyle is not copied either.
            e.printStackTrace();
        }

        return c;
    }

    @Override
    public final Loader<BitmapEntry> createTask(ImageRequest options, TaskHost task)
    {
        return new BackgroundDecoder(this, this.pdfPath, this.document, this.pageIndex, options, task);
    }

    static final class BackgroundDecoder extends PdfBitmapJob
    {
        @Override
        public final Object load(CancelableTask task) throws Exception
        {
            return this.renderPdf(task);
        }

        public BackgroundDecoder(LabelBackground photo, String filePath, Document doc, int pageIndex, ImageRequest options, TaskHost task)
        {
            super(photo, filePath, doc, pageIndex, options, task);
        }

        /**
         * Adjust loading options so that the decoded bitmap fits the label text.
         * @param reqWidth  Request image width
         * @param reqHeight Request image height
         * @param pageSize  PDF page size, or null if not known yet
         * @return An instance of ImageRequest reflecting current label text properties.
         */
        @Override
        protected final ImageRequest buildOptions(int reqWidth, int reqHeight, SizeF pageSize)
        {
            ImageRequest options = new ImageRequest(reqWidth, reqHeight, this.options.scaleX, this.options.scaleY, this.options.quality);
            LabelBackground photo = (LabelBackground) this.photo;
            LabelTextItem styledLabel = photo.styledLabel;

            if (pageSize != null)
            {
                // A known page size is stored on the photo and in the image info cache under id
                // -1, so later requests can size the bitmap before the PDF is opened again.
                photo.setOriginalSize(pageSize);
                // keep PDF page size in page cache
                ImageInfoCache infoCache = AppEnvironment.getInstance().cacheProvider.getImageInfoCache();
                if (infoCache != null)
                {
                    BitmapCache.PoolEntry info = new BitmapCache.PoolEntry(-1, pageSize);
                    infoCache.putImageInfo(photo, info);
                }
            }
            else
            {
                // Without a page size only the cache id is prepared. If originalSize is still
                // unknown, both width and height become -1.
                this.ensureCacheId(photo);
            }

            // Adjust loading options to cover the area where label text is going to be rendered.
            if (photo.originalSize == null)
                options.width = options.height = -1;
            else
            {
                float scale = (float)this.options.scaleY;
                // A scale of zero or less means none was requested. In that case the largest font
                // scale that fits the text into the requested box is used instead.
                if (scale <= 0)
                {
                    SizeF box = new SizeF(options.width, options.height);
                    float tempScale = LabelFit.findMaxFontScale(styledLabel, box);
                    scale = tempScale;
                }

                LabelTextItem.LabelParams params = LabelFit.computeLayout(styledLabel, scale);
                if (params != null)
                {
                    // The bitmap size comes from the layout: height is paddingRight, and width is
                    // marginTop + marginBottom + paddingLeft. For example, 80 with 10, 10 and 300
                    // gives 320 by 80. When computeLayout returns null, the requested size is
                    // kept.
                    options.height = params.paddingRight;
                    options.width = params.marginTop + params.marginBottom + params.paddingLeft;
                }
            }

            return options;
        }

        @Override
        public final BitmapEntry renderPdf(CancelableTask task) throws Exception
        {
            // This first pass uses whatever size is already known, which lets a cache lookup
            // succeed without opening the PDF.
            ImageRequest options = this.buildOptions(this.options.width, this.options.height, this.photo.originalSize);
            BitmapEntry output = loadBitmap(task, options);
            if (output != null)
            {
                if (debug)
                {
                    String msg = "LabelBackground bitmap found in cache. No need to decode PDF. Cache ID = " + describeCacheId(options);
                    Crashlytics.log(Log.DEBUG, "LabelBackground", msg);
                    if (output instanceof RecyclableBitmapEntry)
                        Crashlytics.log(Log.DEBUG, "LabelBackground", "Reuse a bitmap in BitmapPool for cached VectorImage");
                }

                // A hit found outside the memory cache is moved into it, so the next lookup finds
                // it there.
                if (!foundInMemCache)
                    output = this.promoteToMemCache(output, options);

                if (task.isCancelled())
                {
                    recycleAll(new BitmapEntry[]{output});
                    return null;
                }
                else
                    return output;
            }
            else
            {
                if (debug)
                {
                    String msg = "LabelBackground Bitmap not found in cache. Needs to decode PDF. Cache ID = " + describeCacheId(options);
                    Crashlytics.log(Log.DEBUG, "LabelBackground", msg);
                }
            }

            // openDocument runs only when no document is attached. A nonzero result counts as
            // failure, and nothing is returned.
            if (document == null && openDocument(cacheKey) != 0)
            {
                if (debug)
                {
                    String msgFormat = "Failed to open label PDF file %s";
                    Crashlytics.log(Log.WARN, "LabelBackground", String.format(msgFormat, this.cacheKey));
                }
                return null;
            }

            if (document != null)
            {
                LabelBackground labelBg = (LabelBackground) this.photo;
                // Options are rebuilt with the real page size, which also records originalSize and
                // the info cache entry for later cached lookups.
                SizeF pageSize = new SizeF(document.GetPageWidth(pageNumber), document.GetPageHeight(pageNumber));

                options = this.buildOptions(this.options.width, this.options.height, pageSize);
                Page  page   = document.GetPage(pageNumber);
                // Both matrix axes use this height-derived scale, so the page keeps its
                // proportions. For example, a page 200 high rendered to 80 rows gives 0.4. The
                // negated y scale, offset by the scaled page height, flips the page vertically
                // into the bitmap.
                float scaleY = options.height / (float)document.GetPageHeight(pageNumber);

                if (page != null)
                {
                    Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
                    // The bitmap starts fully transparent, so areas the page leaves empty stay
                    // see-through.
                    bitmap.eraseColor(0x00FFFFFF);
                    Matrix matrix = new Matrix(scaleY, -scaleY, 0, document.GetPageHeight(pageNumber) * scaleY);
                    page.RenderToBmp(bitmap, matrix);

                    BMP mat = new BMP();
                    // The rendered pixels are wrapped in a BMP, MulAlpha is applied, and Free ends
                    // the wrapping of the bitmap.
                    mat.Create(bitmap);
                    mat.MulAlpha();
                    mat.Free(bitmap);

                    matrix.Destroy();
                    page.Close();

                    if (task.isCancelled())
                    {
                        recycleAll(new BitmapEntry[]{output});
                        bitmap.recycle();
                        closeDocument();
                        return null;
                    }

                    // Put the bitmap to memory cache
                    output = this.putBitmap(labelBg, options, bitmap);
                    if (output != null)
                    {
                        if (debug)
                        {
                            String msg = "Put label background bitmap to mem cache: " + describeCacheId(options);
                            Crashlytics.log(Log.DEBUG, "LabelBackground", msg);
                        }
                    }
                    else
                        output = new BitmapEntry(null, bitmap);

                    // Put the bitmap to disk cache
                    if (this.writeDiskBitmap(labelBg, options, bitmap))
                    {
                        if (debug)
                        {
                            String msg = "Put label background bitmap to disk cache: " + describeCacheId(options);
                            Crashlytics.log(Log.DEBUG, "LabelBackground", msg);
                        }
                    }
                }

                // The document is closed after every decode attempt, including when GetPage
                // returned null; in that case output stays null.
                this.closeDocument();
            }

            if (task.isCancelled())
            {
                recycleAll(new BitmapEntry[]{output});
                return null;
            }

            return output;
        }
    }
}
