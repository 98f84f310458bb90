/*
 * Width and height in double precision, with value equality, copying, a brace string form and an
 * empty check.
 */
package unnamed;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Describes a width / height pair in floating point precision.
 */
public final class SizeF implements Serializable {
    public double width, height;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public SizeF(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public SizeF(RectF bounds) {
        this.width = bounds.width();
        this.height = bounds.height();
    }

    /**
     * Splits on braces, commas and semicolons, so "{3.5, 2}" gives an empty first part, then 3.5
     * and 2, with spaces trimmed by Double.valueOf. Input without a leading brace, like "3,2",
     * yields only two parts and so 0x0, as does null.
     */
    public static SizeF parse(String size) {
        double width = 0;
        double height = 0;

        if (size != null) {
            String[] comps = size.split("[{,;}]");
            if (comps != null && comps.length >= 3) {
                width = Double.valueOf(comps[1]);
                height = Double.valueOf(comps[2]);
            }
        }

        return new SizeF(width, height);
    }

    @Override
    public final String toString() {
        return "{" + width + ", " + height + "}";
    }

    /**
     * Compares with ==, so 0.0 equals -0.0, but a NaN side never equals anything.
     */
    @Override
    public final boolean equals(Object other) {
        if(other instanceof SizeF) {
            SizeF otherSize = (SizeF) other;
            return this.width == otherSize.width && this.height == otherSize.height;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Adding 0.0 folds -0.0 into 0.0, which equals treats as the same value.
        long w = Double.doubleToLongBits(width + 0.0);
        long h = Double.doubleToLongBits(height + 0.0);
        return 31 * (int) (w ^ (w >>> 32)) + (int) (h ^ (h >>> 32));
    }

    public final SizeF copy() {
        return new SizeF(width, height);
    }

    /**
     * True when either side is zero or negative.
     */
    public final boolean isEmpty() {
        return width <= 0 || height <= 0;
    }
}
