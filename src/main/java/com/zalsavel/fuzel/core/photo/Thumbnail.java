/*
 * Specializes LocalPhoto for thumbnails that carry an attached ValueHolder, and replaces its
 * unique key and rendition grid. Keys come from the base name plus the current time instead of
 * file details. Grid sizes grow in 100-pixel steps on the short side from a lower bound of at most
 * 200, and a request matches an entry within a fixed 50-pixel slack rather than a proportional
 * tolerance.
 */
package com.zalsavel.fuzel.core.photo;

import java.util.ArrayList;
import java.util.List;

import unnamed.SizeF;
import unnamed.ValueHolder;

public class Thumbnail extends LocalPhoto {
  protected ValueHolder loader;

  public Thumbnail(String path, long id) {
    super(path, id);
  }

  public void setLoader(ValueHolder loader) {
    this.loader = loader;
  }

  public final ValueHolder getLoader() {
    return this.loader;
  }

  protected final String createUniqueKey(String path) {
    // Uses the base name instead of the file path, so the result depends on getBaseName in the
    // concrete subclass.
    return getBaseName() + System.currentTimeMillis();
  }

  public final List<SizeF> buildGrid(SizeF originalSize) {
    int i = 0;
    if (this.gridSizes != null) {
      return this.gridSizes;
    }

    if (originalSize == null) {
      return null;
    }

    double d = ((double) getMaxPixels());
    double max = originalSize.width > originalSize.height ? originalSize.width : originalSize.height;
    double min = originalSize.width > originalSize.height ? originalSize.height : originalSize.width;
    double aspect = max / min;
    // The largest short side whose full image fits the pixel budget, minus 1. Example: budget
    // 1,000,000 and original 4000x3000 give aspect 1.333, sqrt(750000) - 1 ≈ 865.03.
    float highBoundBase = ((float) Math.sqrt(d / aspect)) - 1.0f;
    // With a high bound below 200 this truncates it, and the grid then holds a single size.
    int lowBoundBase = (int) Math.min(200.0f, highBoundBase);
    // one size per 100 pixels above the lower bound
    int totalSizes = (int) (highBoundBase - lowBoundBase) / 100 + 1;
    double scale;

    boolean isLandscape = originalSize.width > originalSize.height;
    if (isLandscape) {
        scale = originalSize.width / originalSize.height;
    } else {
        scale = originalSize.height / originalSize.width;
    }

    List<SizeF> results = new ArrayList<>();
    while (i < totalSizes) {
        int length = (i * 100) + lowBoundBase;
        // The long side is truncated: a 200 short side at aspect 1.333 gives 266, so the first
        // landscape entry is 266x200.
        int otherDim = (int) (((double) length) * scale);
        if (isLandscape) {
            results.add(new SizeF((double) otherDim, (double) length));
        } else {
            results.add(new SizeF((double) length, (double) otherDim));
        }
        i++;
    }
    return results;
  }

  public final int findGridIndex(double scaleFactor, double screenFactor, SizeF originalSize) {
    double tolerance = 50.0d;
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
      // Example: grid 266x200, 400x300 with request 300, 240 passes entry 0 (limits 316, 250) and
      // gives 0. An unmatched request gives the last index, and an empty grid gives -1.
      if (scaleFactor <= this.gridSizes.get(i).width + tolerance) {
        if (screenFactor <= this.gridSizes.get(i).height + tolerance) {
          return i;
        }
      }
    }
    return this.gridSizes.size() - 1;
  }
}
