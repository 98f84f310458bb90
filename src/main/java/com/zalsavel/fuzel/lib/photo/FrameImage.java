/*
 * A PDF page image used as a frame, told apart in caches by a frame index and an aspect-ratio
 * style. Every copy and clone method routes to copyFrameImage, so copies keep frameIndex and style
 * along with the fields the PdfVectorImage copy constructor carries.
 */
package com.zalsavel.fuzel.lib.photo;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import unnamed.AspectRatio;

public class FrameImage extends PdfVectorImage
{
    /**
     * 0 means no index; getBaseName then uses the path hash in cacheName instead.
     */
    public int frameIndex = 0;
    protected AspectRatio style = AspectRatio.SQUARE;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copyFrameImage();
    }

    public FrameImage()
    {
    }

    private FrameImage(PdfVectorImage src)
    {
        super(src);
    }

    public final FrameImage copyFrameImage()
    {
        // The parent copy supplies pageIndex and pdfPath, which the private constructor takes over
        // through the PdfVectorImage copy constructor.
        FrameImage copy = new FrameImage(super.copyPdfVectorImage());
        copy.frameIndex = this.frameIndex;
        copy.style = this.style;
        return copy;
    }

    @Override
    public final void setCropSize(AspectRatio style)
    {
        this.style = style;
    }

    @Override
    public final String getBaseName()
    {
        // getPathHash is only needed when cacheName is used. For example, frameIndex 3 and page 0
        // give frame_page_3_, then the style text, then _0.
        if (frameIndex == 0)
            this.getPathHash();

        return String.format("frame_page_%s_%s_%d",
                frameIndex != 0 ? (frameIndex + "") : this.cacheName,
                this.style.toString(),
                this.pageIndex);
    }

    @Override
    public final LocalPhoto copyLocalPhoto()
    {
        return this.copyFrameImage();
    }

    @Override
    public final PhotoItem copy()
    {
        return this.copyFrameImage();
    }

    @Override
    public final PdfVectorImage copyPdfVectorImage()
    {
        return this.copyFrameImage();
    }
}
