package com.radaee.pdf;

/**
 * Stand-in for the Radaee PDF library's com.radaee.pdf.Matrix: the transform from PDF page points
 * to bitmap pixels, x' = scaleX * x + x0 and y' = scaleY * y + y0 (a negative scaleY flips the
 * page, whose y axis points up).
 */
public class Matrix {

    final float scaleX;
    final float scaleY;
    final float x0;
    final float y0;

    public Matrix(float scaleX, float scaleY, float x0, float y0) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.x0 = x0;
        this.y0 = y0;
    }

    /** Radaee frees its native matrix here; this one holds nothing native. */
    public void Destroy() {
    }
}
