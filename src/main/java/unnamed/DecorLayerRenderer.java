/*
 * Draws every sticker and style label of a decor layer into one pooled bitmap, scales that bitmap
 * onto the caller's canvas and stores it in the disk and memory caches. The constructor only
 * forwards its arguments to the parent, and renderWithCache does the work. When the task is
 * cancelled between items, renderWithCache returns false without drawing anything to the canvas.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.photo.thumbnails.DecorItemThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.DecorLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.StickerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.StyleLabelThumbnail;

public final class DecorLayerRenderer extends DecorLayerThumbnailRenderer {
  private static final boolean LOG_ENABLED = DebugFlags.enabled;


  public DecorLayerRenderer(Bitmap cropBitmap, RectF cropRect, 
                            float rotate, DecorLayerThumbnail decorLayerThumbnail, 
                            ImageRequest request, TaskHost taskHost,
                            SizeF chbSize, RectF screenLabel) {
    super(cropBitmap, cropRect, rotate, decorLayerThumbnail, request, taskHost, chbSize, screenLabel);
  }

  @Override
  protected boolean renderWithCache(CancelableTask task, Canvas canvas, RectF roundedLabel, ImageRequest options) throws Exception {
    final BitmapPool bitmapPool = getBitmapPool();

    String cacheId = describeCacheId(options);
    BitmapEntry thumbEntry = obtainBitmap(bitmapPool, cacheId, options.width, options.height);

    cachedBitmap = thumbEntry.bitmap;
    // Clears the bitmap to transparent so that only the items drawn in this pass end up in it.
    cachedBitmap.eraseColor(Color.TRANSPARENT);
    final Canvas thumbCanvas = new Canvas(cachedBitmap);

    for (DecorItemThumbnail item : decorLayer.items) {
      // Each item gets the layer's size placed at the origin, so bounds (10, 20, 110, 70) give (0,
      // 0, 100, 50), and items are drawn in bitmap space, not canvas space.
      final RectF itemBounds = new RectF(0, 0, bounds.right - bounds.left, bounds.bottom - bounds.top);

      // Stickers draw straight into the bitmap, style labels are drawn with their rotation through
      // thumbCanvas, and any other item type is skipped.
      if (item instanceof StickerThumbnail) {
        renderSticker(task, cachedBitmap, (StickerThumbnail) item, itemBounds, roundedLabel);
      } else if (item instanceof StyleLabelThumbnail) {
        final StyleLabelThumbnail thumbnail = (StyleLabelThumbnail) item;
        final DecorLayerThumbnail.LayerItemLoader loader = prepareStyleLabel(thumbnail, itemBounds, roundedLabel);

        final Bitmap bitmap = loader.getBitmap();
        RotatedBitmapRenderer.drawRotatedBitmap(thumbCanvas, bitmap, loader.getLabelBounds(),
                (float) thumbnail.getRotation(), paint);

        loader.finish();
      }

      // Cancellation is checked after each item. A cancelled task recycles the pooled entry and
      // leaves both the canvas and the caches untouched.
      if (task.isCancelled()) {
        recycleAll(new BitmapEntry[] {thumbEntry});
        return false;
      }
    }

    canvas.drawBitmap(cachedBitmap, null, bounds, paint);

    if (writeDiskBitmap(photo, options, cachedBitmap) && LOG_ENABLED) {
      Crashlytics.log(Log.DEBUG, "NewDecorLayerThumbRenderer",
              "Put DecorLayerThumbnail bitmap to disk cache: " + describeCacheId(options));
    }

    BitmapEntry newEntry = putBitmap(photo, options, cachedBitmap);

    if (newEntry != null) {
      if (LOG_ENABLED) {
        Crashlytics.log(Log.DEBUG, "NewDecorLayerThumbRenderer",
                "Put DecorLayerThumbnail bitmap to mem cache: " + describeCacheId(options));
      }
    } else {
      // When the memory cache returns no entry, the pooled entry is the one handed to recycleAll
      // instead.
      newEntry = thumbEntry;
    }

    recycleAll(new BitmapEntry[] {newEntry});
    return true;
  }
}
