/*
 * Paints a solid colour or a tiled bitmap pattern into the bounds rect, and can cut a
 * rounded-rectangle mask out of that fill. Callers set fillSource, fillBitmap, inset, radiusScale
 * and bounds before drawing. drawMasked first draws the rounded shape into the caller's mask
 * canvas with the shared paint. It then draws the fill into an offscreen layer and draws
 * maskBitmap over it in DST_OUT mode, which clears the fill wherever the mask is opaque. reset()
 * restores the paint's default flags.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

public final class MaskRenderer extends PaintHolder {
  /**
   * DST_OUT keeps the destination only where the source is transparent, so drawing the mask erases
   * the fill under the shape.
   */
  private static final PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
  public Background fillSource;
  public Object fillBitmap;
  /**
   * inset shrinks the shape on every side before masking; radiusScale is the corner radius as a
   * fraction of half the shorter side.
   */
  public float inset;
  public float radiusScale;
  public RectF bounds;

  public MaskRenderer() {
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  }

  /**
   * Draws nothing when fillSource is null, or when it is a PatternItem and fillBitmap is null; a
   * non-null fillBitmap is cast to Bitmap, so it must be one.
   */
  private static void drawFill(MaskRenderer renderer, Canvas canvas) {
    if (renderer.fillSource != null) {
      // Clears any shader or xfermode left by an earlier draw before the new colour or shader is
      // set.
      renderer.resetPaint();
      if ((renderer.fillSource instanceof ColorBackground)) {
        int color = ((ColorBackground) renderer.fillSource).value;
        renderer.paint.setColor(color);
        float left = renderer.bounds.left;
        float top = renderer.bounds.top;
        // left plus width equals bounds.right, so bounds (10,20,110,70) fill the rect from (10,20)
        // to (110,70).
        float right = renderer.bounds.left
                + renderer.bounds.width();
        float bottom = renderer.bounds.top
                + renderer.bounds.height();
        canvas.drawRect(left, top, right, bottom, renderer.paint);
      } else if (((renderer.fillSource instanceof PatternItem))
              && (renderer.fillBitmap != null)) {
        Paint fillPaint = renderer.paint;
        fillPaint.setStyle(Paint.Style.FILL);
        Bitmap pattern = (Bitmap) renderer.fillBitmap;
        fillPaint.setShader(new BitmapShader(pattern,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // A BitmapShader tiles from the canvas origin, so translating to the bounds corner starts
        // the pattern at that corner instead of at (0,0).
        canvas.save();
        canvas.translate(renderer.bounds.left,
                renderer.bounds.top);
        canvas.drawRect(0.0F, 0.0F, renderer.bounds.width(),
                renderer.bounds.height(), fillPaint);
        canvas.translate(-renderer.bounds.left,
                -renderer.bounds.top);
        canvas.restore();
      }
    }
  }

  /**
   * With no fill source, this draws colour 0 (transparent) instead of a fill.
   */
  public static void draw(MaskRenderer renderer, Canvas canvas) {
    if (renderer.fillSource != null)
      drawFill(renderer, canvas);
    else
      canvas.drawColor(0);
  }

  public static void drawMasked(MaskRenderer renderer,
                                Canvas canvas, Bitmap maskBitmap,
                                Canvas maskCanvas, RectF layerBounds, RectF shapeBounds) {
    // Example: a 100x60 shape with inset 5 becomes 90x50, and radiusScale 0.4 gives a radius of
    // 0.4 * 50 / 2 = 10.
    float insetValue = renderer.inset;
    float radiusValue = renderer.radiusScale;
    RectF shapeRect = new RectF(shapeBounds);
    shapeRect.inset(insetValue, insetValue);
    MoldRenderer.drawRoundRect(maskCanvas, shapeRect,
            radiusValue * Math.min(shapeRect.width(), shapeRect.height()) / 2.0F,
            renderer.paint);
    // Flag 31 saves all state; the offscreen layer keeps the DST_OUT erase confined to the fill
    // drawn here rather than what the canvas already held.
    int saveCount = canvas.saveLayer(layerBounds, null, 31);
    drawFill(renderer, canvas);
    // The fill's colour or shader must not tint the mask bitmap, so the paint is reset first.
    renderer.resetPaint();
    // Cut the mask shape out of the fill
    renderer.paint.setXfermode(clearMode);
    canvas.drawBitmap(maskBitmap, 0.0F, 0.0F, renderer.paint);
    // Clearing the xfermode keeps later draws with this shared paint from erasing.
    renderer.paint.setXfermode(null);
    canvas.restoreToCount(saveCount);
  }

  /**
   * Paint.reset() clears all flags, so this turns back on the same three the constructor sets.
   */
  private void resetPaint() {
    this.paint.reset();
    this.paint.setAntiAlias(true);
    this.paint.setDither(true);
    this.paint.setFilterBitmap(true);
  }

  @Override
  public final void reset() {
    super.reset();
    resetPaint();
  }
}
