/*
 * Draws a photo clipped to a shape built from polygons, with optional flipping, alpha fades and
 * crossfades between two bitmaps. A MoldRenderer instance only holds state: paints, matrices,
 * shape paths and bitmaps. The static draw methods read that state and modify it in place.
 * drawLayers paints the shape first, from the paths or a ready mask bitmap, then draws the photo
 * with SRC_ATOP so it only covers shape pixels. drawCombined works the other way inside an
 * offscreen layer, masking the drawn photo with DST_IN. toPaths builds the shape paths from a
 * MultiPolygon, and computeScale gives a cover-fit scale.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.Log;

import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Polygon;

import java.util.ArrayList;
import java.util.List;

public final class MoldRenderer extends PaintHolder {
  private static PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
  /**
   * Keeps destination pixels only where the source has alpha; drawCombined uses it to cut the
   * drawn layer down to the mask.
   */
  private static PorterDuffXfermode dstInMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
  /**
   * Read when fillPaint is built and on each call of drawCombined, drawPathsXor and drawRoundRect.
   * A change therefore reaches fillPaint only in renderers created afterwards.
   */
  public static int backgroundColor;
  /**
   * Read only by the constructor; setFilterColor changes the tint of an existing renderer.
   */
  public static int filterColor;

  /**
   * NORMAL_REFRESH makes drawLayers rebuild the shape from the paths even when a mask bitmap is
   * available; the other modes use the mask bitmap while it is usable.
   */
  public static enum DrawMode {
    NORMAL,
    NORMAL_REFRESH,
    ANIM
  }
  public PorterDuffXfermode srcAtopMode;


  public static final class Bounds {
    public double x;
    public double y;
    public double width;
    public double height;
    public double angle;
  }


  public static final class Point3 {
    public double x;
    public double y;
    public double z;
  }
  /**
   * In drawLayers, useMask takes priority over alphaEnabled, which takes priority over
   * useFlipMatrix. Within the mask branch, skipMask suppresses the photo and leaves only the
   * shape.
   */
  public boolean useMask = false;
  public boolean skipMask = false;

  public boolean outlined = false;
  public boolean pending = false;
  public boolean alphaEnabled = false;
  public boolean crossfade = false;
  public boolean useFlipMatrix = false;
  /**
   * Fade weight from 0 to 255. alphaBitmap is drawn with alpha and bitmap with 255 minus alpha, so
   * 64 gives 64 and 191.
   */
  public int alpha = 0;
  public boolean highlight = false;
  public int stackOffset = 0;

  public boolean flipVertical = false;
  public boolean flipHorizontal = false;
  public float scale = 1.0f;
  public DrawMode drawMode;

  public Bitmap bitmap;
  /**
   * The first path is filled as the shape and each further path is cut out of it, so the list must
   * not be empty when drawPaths runs.
   */
  public List<Path> paths;

  public Paint colorPaint;
  public Paint clearPaint;
  public Paint fillPaint;

  /**
   * Used as both source and destination when copying the mask bitmap, so the mask is drawn
   * unscaled at the same position.
   */
  public Rect srcRect;
  public RectF bounds;
  /**
   * Each placement matrix serves one case. baseMatrix is for plain and simple-alpha drawing and
   * for drawCombined, maskMatrix for useMask, alphaMatrix and invertMatrix for the two crossfade
   * bitmaps, and flipMatrix for useFlipMatrix.
   */
  public Matrix baseMatrix;

  public Matrix maskMatrix;
  public Matrix alphaMatrix;
  public Matrix invertMatrix;
  public Matrix flipMatrix;


  public Bitmap alphaBitmap;
  public MoldRenderer() {
    super();

    // Holds SRC_ATOP. Bitmap pixels are drawn only where the mold is already drawn, keeping the
    // mold's alpha.
    this.srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);

    this.colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    // Tints whatever it draws with filterColor while keeping the drawn pixels' alpha.
    colorPaint.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP));

    this.clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    clearPaint.setStyle(Paint.Style.FILL);
    // DST_OUT erases destination pixels under the path, which is how drawPaths cuts holes in the
    // shape.
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(backgroundColor);

    drawMode = DrawMode.NORMAL;
  }

  @Override
  public void reset() {
    super.reset();

    // Reapplies the constructor's flags and style after the parent reset, so paint draws the same
    // way it did after construction.
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
  }

  public void setFilterColor(int color) {
    colorPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
  }

  public void setAlphaFlags(boolean value, boolean crossfade) {
    this.alphaEnabled = value;
    this.crossfade = crossfade;
  }

  public static void drawCombined(MoldRenderer renderer, Canvas canvas, Bitmap maskBitmap) {
    // Create new offscreen buffer
    final int count = canvas.saveLayer(renderer.bounds, null, Canvas.MATRIX_SAVE_FLAG |
                                                                Canvas.CLIP_SAVE_FLAG |
                                                                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                                                                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                                                                Canvas.CLIP_TO_LAYER_SAVE_FLAG);

    // Everything up to restoreToCount lands in an offscreen layer limited to renderer.bounds; the
    // layer starts as backgroundColor and the photo goes over it.
    canvas.drawColor(backgroundColor);

    if (renderer.bitmap != null && !renderer.bitmap.isRecycled()) {
      final Matrix matrix = buildFlipMatrix(renderer, renderer.baseMatrix,
                                            renderer.bitmap.getWidth(), renderer.bitmap.getHeight());
      canvas.drawBitmap(renderer.bitmap, matrix, renderer.paint);
    }

    // DST_IN must come after the content, since it keeps that content only where the mask has
    // alpha. The mode is cleared afterwards so later draws with this shared paint are unaffected.
    renderer.paint.setXfermode(dstInMode);

    canvas.drawBitmap(maskBitmap, 0, 0, renderer.paint);

    // Reset
    renderer.paint.setXfermode(null);

    // Restore canvas
    canvas.restoreToCount(count);
  }

  public static void drawPaths(MoldRenderer renderer, Canvas canvas) {
    final int saveCount = canvas.save();
    canvas.drawPath(renderer.paths.get(0), renderer.fillPaint);
    for (int i = 1; i < renderer.paths.size(); i++) {
      canvas.drawPath(renderer.paths.get(i), renderer.clearPaint);
    }
    canvas.restoreToCount(saveCount);
  }

  public static void drawLayers(MoldRenderer renderer, Canvas canvas, Bitmap maskBitmap) {
    final int count = canvas.save();

    // Redraws the paths when there is no usable mask bitmap or when a refresh is requested.
    if (maskBitmap == null || maskBitmap.isRecycled() ||
          renderer.drawMode == DrawMode.NORMAL_REFRESH) {
      drawPaths(renderer, canvas);
    } else {
      canvas.drawBitmap(maskBitmap, renderer.srcRect, new Rect(renderer.srcRect), null);
    }
    Matrix matrix;

    // Each branch draws with SRC_ATOP, so the photo only appears over the shape drawn just above,
    // and pixels outside it stay unchanged.
    if (renderer.useMask) {
      // Mask method
      if (!renderer.skipMask && renderer.bitmap != null && !renderer.bitmap.isRecycled()) {
        matrix = buildFlipMatrix(renderer, renderer.maskMatrix,
                                 renderer.bitmap.getWidth(), renderer.bitmap.getHeight());
        drawBitmapWithMode(canvas, renderer.bitmap, renderer.paint, renderer.srcAtopMode, matrix);
      }
    } else if (renderer.alphaEnabled) {
      // Crossfade alpha
      if (renderer.crossfade) {
        if (renderer.alphaBitmap != null && !renderer.alphaBitmap.isRecycled()) {
          // alphaBitmap is drawn first at alpha, then bitmap on top at 255 minus alpha; the shared
          // paint's alpha goes back to 255 afterwards.
          renderer.paint.setAlpha(renderer.alpha);

          matrix = buildFlipMatrix(renderer, renderer.alphaMatrix,
                                   renderer.alphaBitmap.getWidth(), renderer.alphaBitmap.getHeight());
          drawBitmapWithMode(canvas, renderer.alphaBitmap, renderer.paint, renderer.srcAtopMode, matrix);
        }
        if (renderer.bitmap != null && !renderer.bitmap.isRecycled()) {
          renderer.paint.setAlpha(255 - renderer.alpha);

          matrix = buildFlipMatrix(renderer, renderer.invertMatrix,
                                   renderer.bitmap.getWidth(), renderer.bitmap.getHeight());
          drawBitmapWithMode(canvas, renderer.bitmap, renderer.paint, renderer.srcAtopMode, matrix);
        }
        renderer.paint.setAlpha(255);
      } else {
        // Simple alpha
        if (renderer.bitmap != null && !renderer.bitmap.isRecycled()) {
          renderer.paint.setAlpha(255 - renderer.alpha);

          matrix = buildFlipMatrix(renderer, renderer.baseMatrix,
                                   renderer.bitmap.getWidth(), renderer.bitmap.getHeight());
          drawBitmapWithMode(canvas, renderer.bitmap, renderer.paint, renderer.srcAtopMode, matrix);
          renderer.paint.setAlpha(255);
        }
      }
    } else if (renderer.useFlipMatrix) {
      if (renderer.bitmap != null && !renderer.bitmap.isRecycled()) {
        matrix = buildFlipMatrix(renderer, renderer.flipMatrix,
                                 renderer.bitmap.getWidth(), renderer.bitmap.getHeight());
        drawBitmapWithMode(canvas, renderer.bitmap, renderer.paint, renderer.srcAtopMode, matrix);
      }
    } else {
      if (renderer.bitmap != null && !renderer.bitmap.isRecycled()) {
        matrix = buildFlipMatrix(renderer, renderer.baseMatrix,
                                 renderer.bitmap.getWidth(), renderer.bitmap.getHeight());
        drawBitmapWithMode(canvas, renderer.bitmap, renderer.paint, renderer.srcAtopMode, matrix);
      }
    }

    canvas.restoreToCount(count);
  }

  private static void drawBitmapWithMode(Canvas canvas, Bitmap bitmap, Paint paint,
                                         Xfermode mode, Matrix matrix) {
    // Saves and restores the paint's mode so the shared paint leaves as it came in.
    final Xfermode prevMode = paint.getXfermode();
    paint.setXfermode(mode);
    canvas.drawBitmap(bitmap, matrix, paint);
    paint.setXfermode(prevMode);
  }

  private static Matrix buildFlipMatrix(MoldRenderer renderer, Matrix matrix,
                                        int width, int height) {
    final Matrix newMatrix = new Matrix();
    final float sy, by, sx, bx;

    // Mirrors within the bitmap's own size before the given matrix places it. With flipHorizontal
    // and width 200, x becomes 200 - x, so 0 maps to 200 and 200 maps to 0.
    if (renderer.flipVertical) {
      sy = -1;
      by = height;
    } else {
      sy = 1;
      by = 0;
    }
    if (renderer.flipHorizontal) {
      sx = -1;
      bx = width;
    } else {
      sx = 1;
      bx = 0;
    }

    newMatrix.postScale(sx, sy);
    newMatrix.postTranslate(bx, by);
    // postConcat applies the placement matrix after the flip.
    newMatrix.postConcat(matrix);

    return newMatrix;
  }

  public static void drawPathsXor(Canvas canvas, List<Path> paths, Paint paint) {
    // A null or empty list draws nothing.
    if (paths != null && paths.size() > 0) {
      final Paint localPaint = (paint != null) ? paint : new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG |
                                                                     Paint.ANTI_ALIAS_FLAG);
      // A paint passed in is reset and reconfigured, so the caller's earlier settings on it are
      // lost.
      localPaint.reset();
      localPaint.setDither(true);
      localPaint.setFilterBitmap(true);
      localPaint.setAntiAlias(true);
      localPaint.setStyle(Paint.Style.FILL);
      localPaint.setColor(backgroundColor);
      // XOR clears areas where a path overlaps pixels already drawn, so overlapping paths cancel
      // each other out.
      localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

      for (int i = 0; i < paths.size(); i++) {
        canvas.drawPath(paths.get(i), localPaint);
      }
    }
  }

  /**
   * Uses the same paint setup as drawPathsXor, so the rectangle clears existing pixels where it
   * overlaps them.
   */
  public static void drawRoundRect(Canvas canvas, RectF rect, float cornerRadius, Paint paint) {
    final Paint localPaint = (paint != null) ? paint : new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG |
                                                                   Paint.ANTI_ALIAS_FLAG);
    localPaint.reset();
    localPaint.setDither(true);
    localPaint.setFilterBitmap(true);
    localPaint.setAntiAlias(true);
    localPaint.setStyle(Paint.Style.FILL);
    localPaint.setColor(backgroundColor);
    localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, localPaint);
  }

  public static List<Path> toPaths(float sx, float sy, float tx, float ty, MultiPolygon polygon) {
    final List<Path> paths = new ArrayList<Path>();
    // Each polygon becomes one closed path, with coordinates mapped as x * sx + tx and y * sy +
    // ty.
    for (int pi = 0; pi < polygon.polygons.size(); pi++) {
      final Path path = new Path();
      final Polygon clippingPolygon = polygon.polygons.get(pi);
      final Polygon.CornerPrinter traversor = new Polygon.CornerPrinter(clippingPolygon);
      if (traversor.polygon.corners.size() <= 0) {
        Log.e("Polygon", "Corner is incorrect!!!!!");
        Log.e("Polygon", "Polygon: " + traversor.polygon.toString());
        Log.e("Polygon", "Traversor: " + traversor.toString());
      }
      traversor.index = 0;
      Polygon.Corner startCorner = traversor.polygon.corners.get(0);
      if (startCorner == null || startCorner.pointA == null) {
        Log.e("MoldRenderer", "Corner is NULL!!!!!");
        Log.e("MoldRenderer", "Polygon: " + clippingPolygon.toString());
        Log.e("MoldRenderer", "Traversor: " + traversor.toString());
      }
      // Move and line targets are rounded up with Math.ceil, so with sx 2 and tx 10 a coordinate
      // of 4.3 gives 18.6, then 19. The curve points are not rounded.
      path.moveTo((float) Math.ceil(startCorner.pointA.coordX * sx + tx), (float) Math.ceil(startCorner.pointA.coordY * sy + ty));
      // Round each corner, then draw the straight edge to the next corner
      for (int vi = 0; vi < clippingPolygon.pointCount(); vi++) {
        // A radius of Integer.MAX_VALUE marks a corner with no rounding. Otherwise a quadratic
        // curve runs to pointB, with the corner's center as the control point.
        if (startCorner.radius < Integer.MAX_VALUE) {
          path.quadTo((float) (startCorner.center.coordX * sx + tx),
                      (float) (startCorner.center.coordY * sy + ty),
                      (float) (startCorner.pointB.coordX * sx + tx),
                      (float) (startCorner.pointB.coordY * sy + ty));
        }
        final Polygon.Corner corner = traversor.polygon.corners.get(traversor.index);
        final Polygon.Corner nextCorner = traversor.polygon.corners.get(
                (traversor.index + 1) % traversor.polygon.corners.size());
        // The straight edge runs from this corner's pointB to the next corner's pointA, wrapping
        // to the first corner after the last.
        final LineSegment segment = new LineSegment(corner.pointB, nextCorner.pointA);
        if (startCorner == null || segment.end == null) {
          Log.e("MoldRenderer", "Corner's segment is NULL!!!!!");
          Log.e("MoldRenderer", "Polygon: " + clippingPolygon.toString());
          Log.e("MoldRenderer", "Traversor: " + traversor.toString());
        }
        path.lineTo((float) Math.ceil(segment.end.coordX * sx + tx),
                    (float) Math.ceil(segment.end.coordY * sy + ty));
        // Advancing the index also sets the start corner whose curve begins the next iteration.
        traversor.index = (traversor.index + 1) % traversor.polygon.corners.size();
        startCorner = traversor.polygon.corners.get(traversor.index);
      }
      path.close();

      paths.add(path);
    }

    return paths;
  }

  public static List<Path> toPathsScaled(CollageLayout grid, MultiPolygon polygon, RectF bounds) {
    // Maps grid units to pixels: a grid 100 wide drawn into bounds 300 wide gives sx 3, and
    // bounds.left becomes the x offset.
    final float sx = bounds.width() / grid.width;
    final float sy = bounds.height() / grid.height;
    return toPaths(sx, sy, bounds.left, bounds.top, polygon);
  }

  public static RectF getBounds(List<Path> paths) {
    final RectF temp = new RectF();
    final RectF bounds = new RectF();

    for (int i = 0; i < paths.size(); i++) {
      final Path path = paths.get(i);
      path.computeBounds(temp, true);
      // Edges are rounded up before the union. Because the result starts empty, the first path
      // with non-zero area sets it, and an empty list returns (0, 0, 0, 0).
      bounds.union((float) Math.ceil(temp.left), (float) Math.ceil(temp.top),
                   (float) Math.ceil(temp.right), (float) Math.ceil(temp.bottom));
    }

    return bounds;
  }

  /**
   * Moves every path in place; no copies are made.
   */
  public static void offsetPaths(List<Path> paths, float dx, float dy) {
    for (int i = 0; i < paths.size(); i++) {
      final Path f = paths.get(i);
      f.offset(dx, dy);
    }
  }

  public static double computeScale(int sourceWidth, int sourceHeight,
                                    double targetWidth, double targetHeight) {
    // Returns the larger of the two ratios, the scale at which the source covers the target. For
    // example, 100 x 200 into 300 x 300 gives ratios 3 and 1.5, so the result is 3, which yields
    // 300 x 600.
    double sx = (double) targetWidth / (double) sourceWidth;
    double sy = (double) targetHeight / (double) sourceHeight;
    if (!(sourceHeight * sx < targetHeight)) {
      if (sourceWidth * sy < targetWidth) {
        sy = sx;
      } else {
        sy = Math.max(sx, sy);
      }
    }
    return sy;
  }
}
