/*
 * Applies PhotoFilter settings to a bitmap and returns the resulting bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

public interface ImageFilter {

    Bitmap apply(Bitmap orig, PhotoFilter filter);
}
