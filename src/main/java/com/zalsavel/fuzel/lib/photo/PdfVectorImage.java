/*
 * An image taken from one page of a PDF, holding the open document, the page index and the asset
 * path. Its base name joins the path hash, the edit filter name and the page index. createTask and
 * createBitmap pass the document, path and page to the PDF bitmap jobs. copy, copyLocalPhoto and
 * clone all route through copyPdfVectorImage, which FrameImage and SimpleVectorImage override to
 * return their own type.
 */
package com.zalsavel.fuzel.lib.photo;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.VectorImage;
import com.radaee.pdf.Document;

import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.Loader;
import unnamed.PdfBitmapJob;
import unnamed.PdfBitmapDrawJob;
import unnamed.TaskHost;

/**
 * Common vector format Image drawn from a PDF file.
 */
public class PdfVectorImage extends VectorImage
{
    /**
     * The copy constructor carries pageIndex and pdfPath only, so a copy's document starts null.
     */
    public Document document;
    public int      pageIndex;
    /**
     * Path of the PDF asset that document was opened from.
     */
    public String   pdfPath;

    public PdfVectorImage()
    {
    }

    public PdfVectorImage(PdfVectorImage src)
    {
        super(src);
        this.pageIndex = src.pageIndex;
        this.pdfPath = src.pdfPath;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copyPdfVectorImage();
    }

    @Override
    public LocalPhoto copyLocalPhoto()
    {
        return this.copyPdfVectorImage();
    }

    @Override
    public PhotoItem copy()
    {
        return this.copyPdfVectorImage();
    }

    public PdfVectorImage copyPdfVectorImage()
    {
        return new PdfVectorImage(this);
    }

    @Override
    public String getBaseName()
    {
        // getPathHash fills cacheName, which is read just below. Without an edit state the filter
        // slot is left empty, so hash h and page 2 give h__2.
        this.getPathHash();

        return this.editState != null ? String.format("%s_%s_%d", this.cacheName, this.editState.filterName, this.pageIndex) : String.format("%s__%d", this.cacheName, this.pageIndex);
    }

    @Override
    public Loader<BitmapEntry> createTask(ImageRequest options, TaskHost task)
    {
        // document may be null here; the job also receives pdfPath so it can open the file.
        return new PdfBitmapJob(this, this.pdfPath, this.document, this.pageIndex, options, task);
    }

    @Override
    public final Loader<BitmapEntry> createBitmap(Bitmap output, RectF dirty, float quality, ImageRequest options, TaskHost task) throws Exception
    {
        return new PdfBitmapDrawJob(output, dirty, quality, this, this.pdfPath, this.document, this.pageIndex, options, task);
    }
}
