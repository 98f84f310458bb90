package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

/**
 * Stand-in for the Radaee PDF library's com.radaee.pdf.Page: one page of an open
 * {@link Document}, drawn into a Bitmap by pdfbox-android's PDFRenderer.
 */
public class Page {

    private static final String TAG = "Page";

    private Document document;
    private final int index;

    Page(Document document, int index) {
        this.document = document;
        this.index = index;
    }

    /**
     * Draws the page over the bitmap's current pixels through the matrix. pdfbox draws with the
     * y axis pointing down from the page top, so the matrix's flip becomes a positive scale and
     * its offset is moved to the page top. Returns false when nothing could be drawn.
     */
    public boolean RenderToBmp(Bitmap bitmap, Matrix matrix) {
        PDFRenderer renderer = document == null ? null : document.renderer();
        if (renderer == null || bitmap == null || matrix == null) {
            return false;
        }
        float pageHeight = document.GetPageHeight(index);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(matrix.x0, matrix.y0 + matrix.scaleY * pageHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // pdfbox first fills the page box with this paint: transparent keeps the bitmap's own
        // background, as Radaee did.
        paint.setColor(Color.TRANSPARENT);
        try {
            synchronized (renderer) {
                renderer.renderPageToGraphics(index, paint, canvas, matrix.scaleX, -matrix.scaleY);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot render PDF page " + index, e);
            return false;
        }
    }

    public void Close() {
        document = null;
    }
}
