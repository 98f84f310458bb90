/*
 * A scaled bitmap renderer that also keeps a target size and a second bounds rect, from which
 * getScale derives the factor that fits the target inside those bounds.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zalsavel.fuzel.core.photo.LocalPhoto;

public abstract class ScaledPhotoItem extends ScaledBitmapRenderer {
    protected SizeF targetSize;
    protected RectF bounds2;

    public ScaledPhotoItem(Bitmap bitmap, RectF rect,
                           float rotation, LocalPhoto photo,
                           ImageRequest request, TaskHost taskHost,
                           SizeF targetSize, RectF bounds2) {
        super(bitmap, rect, rotation, photo,
                request, taskHost);
        this.targetSize = targetSize;
        this.bounds2 = bounds2;
    }

    /**
     * The smaller ratio keeps the whole target inside bounds2; bounds of 300x200 and a 150x50
     * target give min(2.0, 4.0) = 2.0.
     */
    protected final double getScale() {
        double d1 = bounds2.width() / targetSize.width;
        double d2 = bounds2.height() / targetSize.height;
        return Math.min(d1, d2);
    }
}
