/*
 * Computes the square item size and the item count for a grid with a given column count and
 * spacing inside some bounds. The result for the given bounds is stored at construction, and
 * subclasses call calculateGrid again with other bounds.
 */
package unnamed;

import android.graphics.Rect;

public class ThumbnailGridCalculator {
    protected int columnCount;
    protected int spacing;
    protected int fixedSize;
    protected Rect bounds;
    protected int rowCount;
    protected SizeF itemSize;

    /**
     * Holds the item size and count from one calculation.
     */
    public final class GridResult {
        SizeF itemSize;
        int rowCount;

        protected GridResult() {
        }
    }

    public ThumbnailGridCalculator(final Rect bounds, final int columnCount, final int spacing) {
        this.fixedSize = 2;
        this.bounds = bounds;
        this.columnCount = columnCount;
        this.spacing = spacing;
        this.fixedSize = 2;
        final GridResult result = calculateGrid(bounds, columnCount, spacing);
        this.itemSize = result.itemSize;
        this.rowCount = result.rowCount;
    }

    protected final GridResult calculateGrid(final Rect bounds, final int columnCount, final int spacing) {
        final GridResult result = new GridResult();
        int availableWidth = bounds.width();
        int availableHeight = bounds.height();
        // Spacing sits before, between and after the columns, and integer division rounds down.
        // Example: width 1080, 3 columns and spacing 10 give (1080 - 40) / 3 = 346. A columnCount
        // of 0 throws ArithmeticException here.
        final int itemSize = (availableWidth - spacing * (columnCount + 1)) / columnCount;
        result.itemSize = new SizeF(itemSize, itemSize);
        // Continuing the example with height 1920: ceil(1910 / 356) = 6, plus 2 gives 8.
        final int estimatedItemsPerColumn = (int)Math.ceil(((float) availableHeight - spacing) / (itemSize + spacing)) + 2;
        int itemsPerColumn = estimatedItemsPerColumn;
        // The count grows only while the column is still shorter than the bounds, and stops once
        // it exceeds the height divided by the item size. In the example, 8 items need 2858
        // pixels, so the loop never runs and the count becomes 8 × 3 = 24.
        while (availableHeight > (itemSize + spacing) * itemsPerColumn + spacing) {
            ++itemsPerColumn;
            if (itemsPerColumn > availableHeight / itemSize) {
                break;
            }
        }
        result.rowCount = itemsPerColumn * columnCount;

        return result;
    }

    public final SizeF getItemSize() {
        return this.itemSize;
    }

    public final int getRowCount() {
        return this.rowCount;
    }
}
