/*
 * Measures a label's text with Android's Paint and turns the label background's frame, padding and
 * cut insets into a scaled layout whose width is made of repeated tiles. computeLayout and
 * findMaxFontScale both pass a label's background style, padding and original frame size to
 * buildLayout. findMaxFontScale calls it repeatedly, bisecting the text scale until the layout's
 * width and height just fit a given frame size.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.zalsavel.fuzel.lib.photo.LabelBackground;

import java.util.HashSet;
import java.util.Set;

public final class LabelFit {
  /**
   * Cap on layout evaluations in findMaxFontScale; when it is reached, the best fitting scale
   * found so far is returned.
   */
  private static int maxIterations = 30;

  /**
   * Font ids whose text height is taken from the font's top/bottom metrics
   * instead of its ascent/descent.
   */
  private static final Set<Integer> boundsMetricFontIds = new HashSet<Integer>() {
    {
      add(6788);
      add(6799);
    }
  };

  public static LabelTextItem.LabelParams computeLayout(LabelTextItem labelTextItem, float scale) {
      LabelBackground bg = labelTextItem.background;
      return buildLayout(bg.labelStyle.fontId, bg.padding, bg.originalSize, labelTextItem.getFontName(), labelTextItem.fontSize, scale,
          labelTextItem.text, bg.labelStyle.cuttingLeft, bg.labelStyle.cuttingRight);
  }

  /**
   * Returns null if the frame size is missing or empty or the scale is not positive.
   */
  private static LabelTextItem.LabelParams buildLayout(int fontId, Padding padding, SizeF frameSize,
                                                       String fontName, float baseSize, float scale, String text, int leftInset, int rightInset) {
    if (frameSize == null || frameSize.isEmpty() || scale <= 0) {
      return null;
    }
    Typeface typeface = TypefaceCache.getInstance().getTypeface(fontName);
    // Frame height left for text; padding.right is subtracted as the bottom inset, which matches
    // how the insets are assigned below.
    double h = frameSize.height - padding.right - padding.top;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(typeface);
    paint.setTextSize(baseSize * scale);
    Rect providedBox = new Rect();
    paint.getTextBounds(text, 0, text.length(), providedBox);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    float h0;
    int w0;
    w0 = providedBox.width();
    if (boundsMetricFontIds.contains(fontId)) {
      h0 = Math.max(providedBox.height(), fontMetrics.bottom - fontMetrics.top);
    } else {
      h0 = Math.max(providedBox.height(), fontMetrics.descent - fontMetrics.ascent);
    }
    // k maps frame units to text units. With frame height 100, padding top and right 10 each (h =
    // 80) and text 40 tall, k = 0.5, and the height below is 40 + 5 + 5 = 50, which is k times the
    // full frame height.
    float k = h0 / (float) h;
    RectF insets = new RectF();
    // RectF.set takes left, top, right, bottom, so padding.bottom becomes the right inset and
    // padding.right the bottom inset.
    insets.set(padding.left * k, padding.top * k, padding.bottom * k, padding.right * k);
    float height = h0 + (insets.bottom + insets.top);
    w0 += Math.round(insets.left + insets.right);
    int X0 = Math.round(leftInset * k);
    // Width of one repeatable tile, the span between the two cut insets scaled by k. It is kept at
    // least 1, so the division below never divides by zero.
    int y = Math.round(Math.max((rightInset - leftInset) * k, 1));
    int rightCap = (int) Math.round((frameSize.width - rightInset) * k);
    // Both operands are int, so this is integer division: w0 = 250 and y = 100 give 2 tiles,
    // remainder 50 and tiled width 200.
    int tileCount = (int) Math.floor(w0 / y);
    int r = w0 - tileCount * y;
    int tiledWidth = tileCount * y;
    // Text narrower than one tile still gets one whole tile and no remainder.
    if (tileCount <= 0) {
      tileCount = 1;
      r = 0;
      tiledWidth = y;
    }
    LabelTextItem.LabelParams r0 = new LabelTextItem.LabelParams();
    // LabelParams fields hold values unrelated to their names. paddingRight is the total height
    // and paddingTop the total width (tiles + remainder + scaled left inset + right cap).
    // marginTop is the tile width and paddingBottom the tile count. findMaxFontScale reads
    // paddingTop and paddingRight.
    r0.scale = k;
    r0.paddingRight = Math.round(height);
    r0.marginBottom = X0;
    r0.paddingLeft = rightCap;
    r0.marginTop = y;
    r0.marginRight = r;
    r0.marginLeft = tiledWidth;
    r0.paddingBottom = tileCount;
    r0.paddingTop = r0.marginLeft + r0.marginRight + r0.marginBottom + r0.paddingLeft;
    return r0;
  }
  
  /**
   * Bisects the scale at which the label layout fits into the frame size.
   * @return the scale, or 0 if no layout can be built
   */
  public static float findMaxFontScale(LabelTextItem labelTextItem, SizeF frameSize) {
    // The start scale is also the upper bound. If it fits at once, L and R both equal it, so the
    // midpoint stays there.
    float scale = (float) Math.min(frameSize.width, frameSize.height);
    float L = 0;
    float R = scale;
    float L_best = 0;
    boolean confirmed = false;
    int num_iterations = 0;
    
    LabelBackground bg = labelTextItem.background;
    LabelTextItem.LabelParams params;

    do {
      params = buildLayout(bg.labelStyle.fontId, bg.padding, bg.originalSize, labelTextItem.getFontName(), labelTextItem.fontSize, scale, labelTextItem.text, bg.labelStyle.cuttingLeft, bg.labelStyle.cuttingRight);
      if (params == null) {
        return 0;
      }
      
      num_iterations++;
      int L_width = params.paddingTop;
      int L_height = params.paddingRight;
      if (L_width <= frameSize.width && L_height <= frameSize.height) {
        L = scale;
        L_best = scale;
      } else {
        R = scale;
      }
      scale = (R + L) / 2;

      // Stop once the layout fits and one more pixel in either direction would not
      confirmed = L_width <= frameSize.width && L_height <= frameSize.height
          && (L_width + 1 > frameSize.width || L_height + 1 > frameSize.height);
    } while (num_iterations < maxIterations && !confirmed);
    return L_best;
  }
}
