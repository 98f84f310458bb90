/*
 * Renders a text label thumbnail by first trying the cache. On a miss it draws the label's
 * background through a RenderEngine, then draws the text over it into a pooled bitmap and puts
 * that bitmap into the memory and disk caches. buildOptions picks the font scale and output size
 * and stores the layout in labelParams, which load reads later, so buildOptions must run before
 * drawing. The chosen font scale is written back to the thumbnail's opacity field and reused on
 * later calls.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;

public final class LabelThumbnailRenderer extends CachedBitmapRenderer {
  private static final boolean LOG_ENABLED = DebugFlags.enabled;
  /**
   * Shares one Paint with its LabelStyle; load sets its bitmap to the rendered background before
   * drawLabel runs.
   */
  private LabelPainter paintHolder;
  /**
   * Layout from the last buildOptions call that had a positive font scale; it keeps its old value
   * when no scale is found.
   */
  LabelTextItem.LabelParams labelParams;

  public LabelThumbnailRenderer(LocalPhoto photo, ImageRequest request,
                                TaskHost taskHost) {
    super(photo, request, taskHost);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    final LabelPainter.LabelStyle style = new LabelPainter.LabelStyle();
    style.paint = paint;
    final LabelPainter renderer = new LabelPainter();
    renderer.paint = style.paint;
    this.paintHolder = renderer;
  }

  @Override
  protected CacheLayers getLoader() {
    return null;
  }

  @Override
  protected String getTag() {
    return "LabelThumbnailRenderer";
  }

  @Override
  protected BitmapPool getBitmapPool() {
    // Returns null when params is unset; otherwise params must be an EffectProvider or the cast
    // throws.
    return params != null ? ((EffectProvider) params).getLabelThumbnailPool() : null;
  }

  @Override
  protected ImageRequest buildOptions(int width, int height, SizeF targetSize) {
    final ImageRequest opts = new ImageRequest(width, height, options.scaleX, options.scaleY, options.quality);

    final LabelThumbnail thumbnail = (LabelThumbnail) photo;
    final LabelTextItem labelTextItem = (LabelTextItem) thumbnail.info;

    ensureCacheId(labelTextItem.background);

    // A positive opacity holds a font scale found earlier, so the fitting search only runs while
    // none is stored.
    float fontScale = thumbnail.opacity;
    if (fontScale <= 0.0f) {
      fontScale = LabelFit.findMaxFontScale(labelTextItem, new SizeF(options.width, options.height));
    }

    if (fontScale > 0.0f) {
      thumbnail.opacity = fontScale;
      labelParams = LabelFit.computeLayout(labelTextItem, fontScale);
    }

    if (labelParams != null) {
      // The output size is the layout's paddingTop and paddingRight, rounded, so 120.4 becomes
      // 120; -1 marks that no layout exists.
      opts.width = Math.round(labelParams.paddingTop);
      opts.height = Math.round(labelParams.paddingRight);
    } else {
      opts.width = -1;
      opts.height = -1;
    }

    opts.targetSize = options.targetSize;
    opts.sizeIndex = options.sizeIndex;

    return opts;
  }

  @Override
  public Object load(CancelableTask task) throws Exception {
    final LabelThumbnail thumbnail = (LabelThumbnail) photo;

    // Early exit
    if (!(thumbnail.info instanceof LabelTextItem)) {
      return null;
    }

    startTiming();

    Object result;

    // Running buildOptions first fixes the output size and labelParams that both the cache lookup
    // and the drawing depend on.
    final ImageRequest options = buildOptions(this.options.width, this.options.height, null);
    final BitmapEntry cachedEntry = loadBitmap(task, options);
    if (cachedEntry != null) {
      result = renderCachedResult(task, cachedEntry, options);
    } else {
      // Create background bitmap first
      final LabelBackground background = ((LabelTextItem) thumbnail.info).background;
      final LabelThumbnail sourceThumb = (LabelThumbnail) photo;

      final BitmapContext bitmapContext = new RenderListener() {
        // Records the background's source size on the background as soon as its bitmap entry has
        // loaded.
        @Override
        public void onBitmapEntryLoaded(String cacheId, int padding, SizeF srcSize, BitmapEntry entry) {
          super.onBitmapEntryLoaded(cacheId, padding, srcSize, entry);
          background.setOriginalSize(srcSize);
        }
      };
      final double bgOpacity = sourceThumb.opacity;
      final RenderEngine bitmapTask = new RenderEngine(bitmapContext, params);
      // The background is rendered at the caller's size, with the label's font scale used as both
      // scale factors.
      bitmapTask.runTask(background, new ImageRequest(
        this.options.width, this.options.height, bgOpacity , bgOpacity, this.options.quality
      ));

      final Bitmap backgroundBitmap = bitmapContext.getEntry().bitmap;

      // This second call reuses the font scale now stored on the thumbnail, so it yields the same
      // size as the earlier call.
      final ImageRequest decodeOptions = buildOptions(this.options.width, this.options.height, null);
      final BitmapEntry newEntry;
      try {
        newEntry = obtainBitmap(
          getBitmapPool(), describeCacheId(decodeOptions), decodeOptions.width, decodeOptions.height
        );
        if (newEntry == null) {
          // Without a pooled bitmap nothing can be drawn, so the load aborts, and the finally
          // block still releases the background entry.
          throw new AbortException();
        }
        bitmap = newEntry.bitmap;
        bitmap.eraseColor(Color.TRANSPARENT);

        final Bitmap subBitmap = bitmap;
        final LabelThumbnail labelThumbnail = (LabelThumbnail) photo;
        final LabelTextItem labelTextItem = (LabelTextItem) labelThumbnail.info;

        final Canvas canvas = new Canvas(subBitmap);

        paintHolder.bitmap = backgroundBitmap;

        LabelPainter.drawLabel(labelTextItem, paintHolder, canvas, labelParams.marginBottom,
                labelParams.marginLeft, labelParams.marginRight, labelParams.marginTop,
                labelParams.paddingBottom, new RectF(0, 0, subBitmap.getWidth(), subBitmap.getHeight()),
                labelParams.scale, labelThumbnail.opacity);
      } finally {
        // Releases the background entry whether drawing succeeded or threw, since the label bitmap
        // no longer needs it after drawLabel.
        bitmapContext.releaseEntry();
      }

      result = putToMemCache(decodeOptions, bitmap, newEntry);

      if (writeDiskBitmap(photo, decodeOptions, bitmap) && LOG_ENABLED) {
        Crashlytics.log(Log.DEBUG, getTag(), "Put LabelThumbnail bitmap to disk cache: "
          + describeCacheId(decodeOptions));
      }

      // Timing is finished only on the uncached path.
      finishTiming();
    }

    return result;
  }
}
