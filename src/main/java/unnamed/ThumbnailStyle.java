/*
 * Holds the stroke and fill paints, clip flag, corner radius and border width for a thumbnail.
 */
package unnamed;

import android.graphics.Paint;

public final class ThumbnailStyle extends PaintHolder {
  public Paint strokePaint;
  public Paint fillPaint;
  public boolean clipEnabled = false;
  public float cornerRadius = 12;
  public float borderWidth = 10;
}
