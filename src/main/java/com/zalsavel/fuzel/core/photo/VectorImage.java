/*
 * Abstract LocalPhoto variant with its own rendition grid and lookup. The grid's short side starts
 * at 50 pixels or less, grows by 50 below 100 and by 100 from there, and stops before the largest
 * size that fits the cache pixel budget. A request maps to the first entry it does not pass by
 * more than half the step to the next entry.
 */
package com.zalsavel.fuzel.core.photo;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppEnvironment;
import unnamed.SizeF;

public abstract class VectorImage extends LocalPhoto {

    public VectorImage() {
    }

    public VectorImage(VectorImage photo) {
        super(photo);
    }

    public final List<SizeF> buildGrid(SizeF originalSize) {
        double min;
        if (this.gridSizes != null) {
            return this.gridSizes;
        }
        if (originalSize == null) {
            return null;
        }
        double d3 = (double) AppEnvironment.getInstance().getCacheSize();
        double max = originalSize.width > originalSize.height ? originalSize.width : originalSize.height;
        if (originalSize.width > originalSize.height) {
            min = originalSize.height;
        } else {
            min = originalSize.width;
        }
        double aspect = max / min;
        // Example: budget 1,000,000 and original 4000x3000 give sqrt(1,000,000 / 1.333) - 1 ≈
        // 865.03.
        float highBoundBase = ((float) Math.sqrt(d3 / aspect)) - 1.0f;
        // When the high bound is below 50 it is truncated here, and the branch below then builds a
        // single entry.
        int lowBoundBase = (int) Math.min(50.0f, highBoundBase);
        // min is reused here to hold the aspect ratio, which is always at least 1.
        min = originalSize.width > originalSize.height ? originalSize.width / originalSize.height : originalSize.height / originalSize.width;
        List<SizeF> results = new ArrayList();
        if (((double) lowBoundBase) >= highBoundBase) {
            if (originalSize.width > originalSize.height) {
                results.add(new SizeF(((double) lowBoundBase) * min, (double) lowBoundBase));
            } else {
                results.add(new SizeF((double) lowBoundBase, ((double) lowBoundBase) * min));
            }
        } else {
            double currentValue = (double) lowBoundBase;
            // Example continued: short sides 50, 100, 200 and on up to 800 give 9 entries, since
            // 900 is not below 865.03. Long sides are not truncated: 50 gives 66.67.
            while (currentValue < ((double) highBoundBase)) {
                if (originalSize.width > originalSize.height) {
                    results.add(new SizeF(currentValue * min, currentValue));
                } else {
                    results.add(new SizeF(currentValue, currentValue * min));
                }
                // steps of 50 below 100, steps of 100 above
                currentValue += currentValue < 100.0d ? 50.0d : 100.0d;
            }
        }
        return results;
    }

    public final int findGridIndex(double scaleFactor, double screenFactor, SizeF originalSize) {
        double stepHeight;
        if (originalSize == null) {
            return -1;
        }
        if (this.gridSizes == null) {
            this.gridSizes = buildGrid(originalSize);
        }
        if (this.gridSizes == null) {
            return -1;
        }
        for (int i = 0; i < this.gridSizes.size(); i++) {
            double stepWidth;
            // The threshold lies halfway to the next entry; the last entry uses a step of 100, so
            // its slack is 50.
            if (i < this.gridSizes.size() - 1) {
                stepWidth = this.gridSizes.get(i + 1).width - this.gridSizes.get(i).width;
            } else {
                stepWidth = 100.0d;
            }
            if (i < this.gridSizes.size() - 1) {
                stepHeight = this.gridSizes.get(i + 1).height - this.gridSizes.get(i).height;
            } else {
                stepHeight = 100.0d;
            }
            // Example: entries 66.67x50, 133.33x100, 266.67x200. A request of 90, 70 fits entry 0
            // (limits 100, 75), while 110, 70 fails it and fits entry 1 (limits 200, 150).
            if (scaleFactor <= this.gridSizes.get(i).width + (stepWidth / 2.0d)) {
                if (screenFactor <= this.gridSizes.get(i).height + (stepHeight / 2.0d)) {
                    return i;
                }
            }
        }
        return this.gridSizes.size() - 1;
    }
}
