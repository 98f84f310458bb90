package unnamed;

import android.graphics.Bitmap;

/**
 * One stack-blur run: the bitmap to blur and, once done, the blurred copy.
 */
final class BlurJob {
    final Bitmap source;
    Bitmap result;

    BlurJob(Bitmap source) {
        this.source = source;
    }
}
