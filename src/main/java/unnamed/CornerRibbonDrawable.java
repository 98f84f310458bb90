/*
 * Draws a frame of four borders around an optional inner drawable. The inner drawable is drawn
 * inside the bounds shrunk by the four border sizes. Then each border with a non-zero size is
 * filled as a trapezoid running from the outer corners to the inner ones, so neighbouring borders
 * meet along diagonal seams, each in its own color.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class CornerRibbonDrawable extends Drawable {
    /**
     * Border sizes in pixels, subtracted from the bounds; a size of 0 skips that border.
     */
    private int leftWidth;
    private int rightWidth;
    private int leftColor;
    private int rightColor;
    private int topHeight;
    public int bottomHeight;
    private int topColor;
    public int bottomColor;

    /**
     * The paint and path are reused on every draw, and the path is reset before each border.
     */
    private Paint fillPaint;
    private Rect boundsCopy;
    private Path cornerPath;
    private Rect insetBounds;

    private Drawable content;

    private CornerRibbonDrawable() {
        super();
        leftWidth = 0;
        rightWidth = 0;
        leftColor = Color.BLACK;
        rightColor = Color.BLACK;
        topHeight = 0;
        bottomHeight = 0;
        topColor = Color.BLACK;
        bottomColor = Color.BLACK;

        fillPaint = new Paint();
        boundsCopy = new Rect();
        cornerPath = new Path();
        content = null;
    }

    /**
     * The byte argument is ignored; every border starts at 0 and black, with no inner drawable.
     */
    public CornerRibbonDrawable(byte b) {
        this();
    }

    @Override
    public void draw(Canvas canvas) {
        // copyBounds returns a new Rect on each call, so boundsCopy keeps the outer bounds while
        // insetBounds is shrunk. Example: bounds (0,0,100,50) with left and right 10 and top and
        // bottom 5 give an inset of (10,5,90,45).
        boundsCopy = copyBounds();
        insetBounds = copyBounds();
        insetBounds.left += leftWidth;
        insetBounds.right -= rightWidth;
        insetBounds.top += topHeight;
        insetBounds.bottom -= bottomHeight;

        // This drawable's own bounds are switched to the inset only while the inner drawable
        // draws, then restored to the outer bounds.
        setBounds(insetBounds);
        if (content != null) {
            content.setBounds(insetBounds);
            content.draw(canvas);
        }
        setBounds(boundsCopy);


        fillPaint.setPathEffect(null);
        // A fill with zero stroke width paints just the polygon; anti-aliasing smooths the
        // diagonal seams.
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(0);

        canvas.save();

        if (leftWidth > 0) {
            cornerPath.reset();
            fillPaint.setColor(leftColor);
            // The left trapezoid runs outer top-left, inner top-left, inner bottom-left, outer
            // bottom-left. With the example sizes that is (0,0), (10,5), (10,45), (0,50).
            cornerPath.moveTo(boundsCopy.left, boundsCopy.top);
            cornerPath.lineTo(boundsCopy.left + leftWidth, boundsCopy.top + topHeight);
            cornerPath.lineTo(boundsCopy.left + leftWidth, boundsCopy.bottom - bottomHeight);
            cornerPath.lineTo(boundsCopy.left, boundsCopy.bottom);
            cornerPath.close();
            canvas.drawPath(cornerPath, fillPaint);
        }
        if (rightWidth > 0) {
            cornerPath.reset();
            fillPaint.setColor(rightColor);
            cornerPath.moveTo(boundsCopy.right, boundsCopy.top);
            cornerPath.lineTo(boundsCopy.right - rightWidth, boundsCopy.top + topHeight);
            cornerPath.lineTo(boundsCopy.right - rightWidth, boundsCopy.bottom - bottomHeight);
            cornerPath.lineTo(boundsCopy.right, boundsCopy.bottom);
            cornerPath.close();
            canvas.drawPath(cornerPath, fillPaint);
        }
        // The top and bottom pieces use the side widths for their inner corners, so they meet the
        // side pieces exactly along the diagonals.
        if (topHeight > 0) {
            cornerPath.reset();
            fillPaint.setColor(topColor);
            cornerPath.moveTo(boundsCopy.left, boundsCopy.top);
            cornerPath.lineTo(boundsCopy.left + leftWidth, boundsCopy.top + topHeight);
            cornerPath.lineTo(boundsCopy.right - rightWidth, boundsCopy.top + topHeight);
            cornerPath.lineTo(boundsCopy.right, boundsCopy.top);
            cornerPath.close();
            canvas.drawPath(cornerPath, fillPaint);
        }

        if (bottomHeight > 0) {
            cornerPath.reset();
            fillPaint.setColor(bottomColor);
            cornerPath.moveTo(boundsCopy.left, boundsCopy.bottom);
            cornerPath.lineTo(boundsCopy.left + leftWidth, boundsCopy.bottom - bottomHeight);
            cornerPath.lineTo(boundsCopy.right - rightWidth, boundsCopy.bottom - bottomHeight);
            cornerPath.lineTo(boundsCopy.right, boundsCopy.bottom);
            cornerPath.close();
            canvas.drawPath(cornerPath, fillPaint);
        }

        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
