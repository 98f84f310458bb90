/*
 * Pre-renders a collage's grid and decor layers for a given width and height. runInBackground
 * derives a scale from the template's label bounds and renders only the layers whose template
 * version is newer than the version passed in. Each render first evicts cached bitmaps with its
 * key prefix, handing them to the task host's pool or recycling them, then runs a RenderEngine at
 * the scaled size. loader.prepare() runs in onPreExecute, before the background work.
 */
package unnamed;

import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.lib.photo.thumbnails.DecorLayerThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.GridThumbnail;

import java.util.Iterator;
import java.util.List;

public class PreRenderTask<Ctx> extends ContextAsyncTask<Object, Object, Void, Object> {
  private static final boolean DEBUG = Flags.enabled;

  /**
   * Receives the synchronously loaded pattern and is handed to GridThumbnail.
   */
  private FuzelThumbnail.FuzelThumbnailResult thumbnailResult = new FuzelThumbnail.FuzelThumbnailResult();
  private TaskHost taskHost = new ImageBrowser();
  /**
   * Built on taskHost, which renderGrid and renderDecor also cast to EffectProvider to reach their
   * bitmap pools.
   */
  private SharedBitmapLoader loader = new SharedBitmapLoader(taskHost);

  public PreRenderTask(Object context) {
    super(context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    loader.prepare();
  }

  @Override
  public final Object runInBackground(Object[] data) throws Exception {
    if (DEBUG) Crashlytics.log(Log.DEBUG, "Pre-RenderTask",
        "Pre-rendering grid and decor layers...");

    // data must hold, in order, the template, width and height as Integer, and the grid and decor
    // versions as Long. Any other type fails the casts.
    CollageTemplate template = (CollageTemplate) data[0];
    int width = (Integer) data[1];
    int height = (Integer) data[2];
    long gridVersion = (Long) data[3];
    long decorVersion = (Long) data[4];

    CollageLayout grid = template.grid;
    Frame frame = template.frame;

    BitmapCacheManager cacheManager = ImageCacheService.getInstance().getFramePreviewCacheManager();
    BitmapCache bitmapCache = cacheManager.getDefault();

    // Find ideal rect to convert to fuzel aspect mode.
    RectF rect = new RectF(0, 0, width, height);
    AspectRatio ratio = template.aspectRatio;
    // The first fit gives the page size from which the label bounds and the inner rect are
    // derived.
    RectF scaledRect = LabelGeometry.fitRectToMode(rect, ratio);

    SizeF pagesize = new SizeF(scaledRect);

    PhotoBounds photoBounds = LabelGeometry.computeLabelBounds(pagesize, null, 1f);
    // Size of inner rect that needs decorations
    int decorRenderWidth =
        (int) (photoBounds.innerRect.right - photoBounds.innerRect.left);
    int decorRenderHeight =
        (int) (photoBounds.innerRect.bottom - photoBounds.innerRect.top);
    //Convert given rect to aspect mode
    rect = new RectF(0, 0, width, height);
    ratio = new AspectRatio(decorRenderWidth, decorRenderHeight);
    scaledRect = LabelGeometry.fitRectToMode(rect, ratio);

    float scale = scaledRect.width() / (float) decorRenderWidth;     // The scalar;

    // Equal versions skip the grid; only a newer template version triggers a render.
    if (template.grid.gridVersion > gridVersion) {
      if (DEBUG) Crashlytics.log(Log.DEBUG, "Pre-RenderTask", "Pre-rendering Grid layer...");

      // Render grid
      RectF outerRect = photoBounds.outerRect;
      RectF scaledOuterRect = RectUtils.scaleRect(outerRect, scale);

      Background bg = grid.background;
      if (bg != null && bg instanceof PatternItem) {
        if (thumbnailResult != null) {
          Pattern pattern = ((PatternItem) bg).pattern;
          // Half the smaller of the width and height ratios. Example: an 800×600 scaled outer rect
          // over a 400×400 grid gives min(2, 1.5) / 2 = 0.75.
          float patternScale = Math.min(scaledOuterRect.width() / (float) grid.width,
              scaledOuterRect.height() / (float) grid.height) / 2;

          ImageRequest dim = new ImageRequest(-1, -1);
          dim.scaleX = patternScale;
          dim.scaleY = patternScale;
          dim.quality = 3;

          loader.loadPatternSync(thumbnailResult, pattern, dim);
        }
      }

      // The unscaled outer rect is passed because renderGrid scales it. showGrid is true only when
      // a frame exists with changeableBackground set.
      renderGrid(photoBounds.outerRect, template, scale, thumbnailResult, new Point(0,0),frame != null && frame.changeableBackground);
      if (DEBUG) {
        Crashlytics.log(Log.DEBUG, "Pre-RenderTask",
            "New GridThumbnail put to memcache. Cache size = " + bitmapCache.entryCount());
      }
    }

    // Render decor
    if (template.decorVersion > decorVersion) {
      if (DEBUG) Crashlytics.log(Log.DEBUG, "Pre-RenderTask", "Pre-rendering Decor layer...");
      RectF innerRect = photoBounds.innerRect;
      RectF outerRect = photoBounds.outerRect;
      renderDecor(innerRect, outerRect, template, scale);
      if (DEBUG) Crashlytics.log(Log.DEBUG, "Pre-RenderTask",
          "New DecorLayerThumbnail put to memcache. Cache size = " + bitmapCache.entryCount());
    }

    if (DEBUG) Crashlytics.log(Log.DEBUG, "Pre-RenderTask", "Pre-rendering done.");

    return null;
  }

  /**
   * Scales outerRect, builds the grid thumbnail, evicts old "grid" entries, then renders at the
   * rounded scaled outer size.
   */
  private void renderGrid(RectF outerRect,
      CollageTemplate template,
      float scale,
      FuzelThumbnail.FuzelThumbnailResult result,
      Point backgroundOffset,
      boolean showGrid) throws Exception {
    BitmapCache bitmapCache = ImageCacheService.getInstance().getFramePreviewCacheManager().getDefault();

    // Scale outerRect
    outerRect = RectUtils.scaleRect(outerRect, scale);

    int outerWidth = Math.round(outerRect.width());
    int outerHeight = Math.round(outerRect.height());

    GridThumbnail gridThumb = new GridThumbnail(template.fuzelVersion, template, result, backgroundOffset, showGrid);

    // Remove old grid bitmaps from memcache, handing them to the pool if there is one
    BitmapPool pool = ((EffectProvider) taskHost).getGridThumbnailPool();
    // Keys are removed through the iterator being walked. Keys whose entry or bitmap is null stay
    // in place.
    Iterator<String> iterator = ((MemoryBitmapCache) bitmapCache).getKeys().iterator();
    while(iterator.hasNext()) {
      String key = iterator.next();
      if(key == null || !key.startsWith("grid")) {
        continue;
      }

      BitmapEntry entry = bitmapCache.get(key);
      if(entry == null || entry.bitmap == null) {
        continue;
      }

      // A pooled bitmap is kept for reuse rather than recycled. Without a pool the entry is
      // recycled.
      if (pool != null) {
        pool.put(entry.bitmap);
      } else {
        entry.recycle();
      }

      iterator.remove();
      if (DEBUG) Crashlytics.log(Log.DEBUG, "Pre-RenderTask",
          "Old GridThumbnail removed from memcache. Cache size = " + bitmapCache.entryCount());
    }

    new RenderEngine(new RenderListener(), taskHost).runTask(gridThumb, new ImageRequest(outerWidth, outerHeight));
  }

  private void renderDecor(RectF innerRect,
      RectF outerRect,
      CollageTemplate template,
      float scale) throws Exception {
    List<Sticker> stickers = template.stickers;
    List<TextItem> freeObjects = template.freeObjects;

    // Returns without rendering when both stickers and freeObjects are empty.
    if (ListUtils.isEmpty(stickers) && ListUtils.isEmpty(freeObjects)) {
      return;
    }

    BitmapCache bitmapCache = ImageCacheService.getInstance().getFramePreviewCacheManager().getDefault();

    // Scale innerRect
    innerRect = RectUtils.scaleRect(innerRect, scale);

    int innerWidth = Math.round(innerRect.width());
    int innerHeight = Math.round(innerRect.height());

    // outerRect gets the same scale as innerRect, and the grid's width and height serve as the
    // reference size for the thumbnail.
    outerRect = RectUtils.scaleRect(outerRect, scale);

    SizeF referenceSize = new SizeF(template.grid.width, template.grid.height);

    DecorLayerThumbnail decorLayerThumb = new DecorLayerThumbnail(template.decorVersion,
        template.objects, referenceSize, outerRect, template);

    // Remove old decor bitmaps from memcache, handing them to the pool if there is one
    BitmapPool pool = ((EffectProvider) taskHost).getDecorLayerThumbnailPool();
    // Same eviction as in renderGrid, applied to keys starting with "decor".
    Iterator<String> iterator = ((MemoryBitmapCache) bitmapCache).getKeys().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      if (key == null || !key.startsWith("decor")) {
        continue;
      }

      BitmapEntry entry = bitmapCache.get(key);
      if(entry == null || entry.bitmap == null) {
        continue;
      }

      if (pool != null) {
        pool.put(entry.bitmap);
      } else {
        entry.recycle();
      }

      iterator.remove();
      if(DEBUG) Crashlytics.log(Log.DEBUG, "Pre-RenderTask",
          "Old DecorLayerThumbnail removed from memcache. Cache size = " + bitmapCache.entryCount());
    }

    new RenderEngine(new RenderListener(), taskHost).runTask(decorLayerThumb, new ImageRequest(innerWidth, innerHeight));
  }

}
