/*
 * Draws a grid thumbnail through the ThumbnailDrawJob base, passing every constructor argument
 * straight to it; its own behaviour is only that bitmaps the base hands to recycleToPool go on to
 * recycleBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zalsavel.fuzel.lib.photo.thumbnails.GridThumbnail;

/**
 * Grid draw job whose recycleToPool hook passes the bitmap on to recycleBitmap.
 */
public final class GridBitmapDrawJob extends ThumbnailDrawJob {
    private static final boolean DEBUG = DebugFlags.enabled;

    public GridBitmapDrawJob(Bitmap bitmap, RectF rect, float parentScale, GridThumbnail thumbnail,
            CollageLayout grid,
            ImageRequest request, TaskHost taskHost, SizeF pageSize, RectF bounds) {
        super(bitmap, rect, parentScale, thumbnail, grid, request, taskHost, pageSize, bounds);
    }

    @Override
    protected final void recycleToPool(Bitmap bitmap) {
        recycleBitmap(bitmap);
    }
}
