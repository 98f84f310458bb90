package com.radaee.pdf;

import android.graphics.Bitmap;

/**
 * Stand-in for the Radaee PDF library's com.radaee.pdf.BMP, a native view of a Bitmap's pixels.
 * Radaee drew straight alpha that MulAlpha then premultiplied; {@link Page#RenderToBmp} draws
 * through a Canvas, whose pixels are already premultiplied, so MulAlpha has nothing left to do.
 */
public class BMP {

    private Bitmap bitmap;

    public void Create(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void MulAlpha() {
    }

    /** Hands the pixels back to the bitmap and releases this view. */
    public void Free(Bitmap bitmap) {
        this.bitmap = null;
    }
}
