/*
 * Adds an object id and an asset id to the PDF vector image: getId returns the object id and
 * getLayer returns the asset id. copy, copyLocalPhoto, copyPdfVectorImage and clone all route to
 * copySimpleVectorImage, which Pattern and Sticker override.
 */
package com.zalsavel.fuzel.lib.photo;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

/**
 * Represents a vector type image from asset library.
 */
public class SimpleVectorImage extends PdfVectorImage
{
    protected String objectId;
    public int assetId;

    public SimpleVectorImage()
    {
    }

    /**
     * The parent constructor copies the PDF fields first, then both ids are added.
     */
    public SimpleVectorImage(SimpleVectorImage src)
    {
        super(src);
        this.assetId = src.assetId;
        this.objectId = src.objectId;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copySimpleVectorImage();
    }

    @Override
    public final String getId()
    {
        return this.objectId;
    }

    public final int getLayer()
    {
        return this.assetId;
    }

    public SimpleVectorImage copySimpleVectorImage()
    {
        return new SimpleVectorImage(this);
    }

    @Override
    public LocalPhoto copyLocalPhoto()
    {
        return this.copySimpleVectorImage();
    }

    @Override
    public PhotoItem copy()
    {
        return this.copySimpleVectorImage();
    }

    @Override
    public PdfVectorImage copyPdfVectorImage()
    {
        return this.copySimpleVectorImage();
    }
}
