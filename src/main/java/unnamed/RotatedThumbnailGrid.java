/*
 * Sizes a thumbnail grid to suit both orientations. It also computes the grid for the bounds with
 * width and height swapped, using the rotated column count and spacing, then keeps the smaller
 * item size and the larger count.
 */
package unnamed;

import android.graphics.Rect;

public final class RotatedThumbnailGrid extends ThumbnailGridCalculator {

    public RotatedThumbnailGrid(final Rect bounds, final int columnCount, final int spacing, final int rotatedColumnCount, final int rotatedSpacing) {
        this(bounds, columnCount, spacing, rotatedColumnCount, rotatedSpacing, (byte)0);
    }

    private RotatedThumbnailGrid(final Rect bounds, final int columnCount, final int spacing, final int rotatedColumnCount, final int rotatedSpacing, final byte b) {
        super(bounds, columnCount, spacing);
        final GridResult rotated = calculateGrid(new Rect(0, 0, bounds.height(), bounds.width()), rotatedColumnCount, rotatedSpacing);
        // Compares by width only; items are square, so the height follows.
        this.itemSize = this.itemSize.width > rotated.itemSize.width ? rotated.itemSize : this.itemSize;
        this.rowCount = this.rowCount < rotated.rowCount ? rotated.rowCount : this.rowCount;
    }
}
