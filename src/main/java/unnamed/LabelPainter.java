/*
 * Draws a text label over a stretchable frame image. drawLabel cuts one source bitmap into a left
 * cap, a middle slice and a right cap, draws the caps at the label's edges, tiles the middle slice
 * a set number of times between them, then draws the text twice, shadow first and fill second, and
 * returns where the text landed. The style's paint serves the frame and the text and keeps the
 * typeface, size and color set here.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class LabelPainter {

    /**
     * Extra top offset for the text, added before scaling, for particular label font ids; any
     * other id gets zero.
     */
    private static final Map<Integer, Integer> glyphSpacing = new HashMap<Integer, Integer>() {
        {
            put(9486, 20);
            put(9487, 20);
        }
    };

    Bitmap bitmap;
    Paint paint;

    public static final class LabelMetrics {
        public float ascent;
        public float textX;
        public float textY;

        public LabelMetrics(float textX, float textY, float ascent) {
            this.textX = textX;
            this.ascent = ascent;
            this.textY = textY;
        }
    }

    public static final class LabelStyle {
        Paint paint;
    }

    /**
     * Returns all-zero metrics when the text, its background or that background's original size is
     * missing, or the style has no bitmap. The textAreaAdd and textAreaRemove widths add up to one
     * text-area width that starts right after the left cap.
     */
    public static LabelMetrics drawLabel(LabelTextItem text, LabelPainter leftStyle, Canvas dst, int leftWidth, int textAreaAdd, int textAreaRemove, int rightWidth, int rightRepeated, RectF labelBounds, float scale, float dstScale) {
        SizeF bmpSize = (text == null || text.background == null) ? null : text.background.originalSize;
        if (text == null || bmpSize == null || leftStyle.bitmap == null) {
            return new LabelMetrics(0.0f, 0.0f, 0.0f);
        }
        float aspect;
        Rect frameRect = new Rect();
        RectF outRect = new RectF();
        Bitmap labelFrame = leftStyle.bitmap;
        Paint paint = leftStyle.paint;
        frameRect.set(0, 0, leftWidth, labelFrame.getHeight());
        outRect.set(labelBounds.left, labelBounds.top, labelBounds.left + ((float) leftWidth), labelBounds.bottom);
        dst.drawBitmap(labelFrame, frameRect, outRect, paint);
        labelFrame = leftStyle.bitmap;
        paint = leftStyle.paint;
        frameRect.set(leftWidth + rightWidth, 0, labelFrame.getWidth(), labelFrame.getHeight());
        // The right cap starts after the left cap plus the text area, and both of its horizontal
        // edges are floored to whole pixels.
        outRect.set((float) Math.floor(textAreaRemove + (labelBounds.left + leftWidth + textAreaAdd)), labelBounds.top, (float) Math.floor((double) labelBounds.right), labelBounds.bottom);
        dst.drawBitmap(labelFrame, frameRect, outRect, paint);
        Bitmap tiledImage = leftStyle.bitmap;
        outRect.set(labelBounds.left + ((float) leftWidth), labelBounds.top, textAreaRemove + (leftWidth + labelBounds.left + textAreaAdd), labelBounds.bottom);
        Bitmap triplet = Bitmap.createBitmap(tiledImage, leftWidth, 0, rightWidth, tiledImage.getHeight());
        // Tiles are sized so exactly rightRepeated of them fill the text area: a 10x20 slice in a
        // 100x40 area with 4 repeats scales to 20 wide, spacing is (100 - 80) / 4 = 5, each tile
        // is 25 by 40, and the factors are 2.5 and 2.
        float sumWidth = triplet.getWidth() * outRect.height() / triplet.getHeight();
        double spacing = (outRect.width() - rightRepeated * sumWidth) / rightRepeated;
        SizeF tiledSize = new SizeF(spacing + sumWidth, outRect.height());
        float widthFactor = (float) (tiledSize.width / ((double) triplet.getWidth()));
        float heightFactor = (float) (tiledSize.height / ((double) triplet.getHeight()));
        Paint tiledPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        tiledPaint.setShader(new BitmapShader(triplet, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // The canvas is scaled so one shader repeat covers one tile; the translation and rect size
        // are divided by the factors because they are given in the scaled space, and restoring the
        // count keeps that transform out of the later draws.
        int saveCount = dst.save(31);
        dst.scale(widthFactor, heightFactor);
        dst.translate(outRect.left / widthFactor, outRect.top / heightFactor);
        dst.drawRect(0.0f, 0.0f, outRect.width() / widthFactor, outRect.height() / heightFactor, tiledPaint);
        dst.restoreToCount(saveCount);
        tiledPaint.reset();
        textAreaAdd += textAreaRemove;
        paint = leftStyle.paint;
        Typeface typeface = TypefaceCache.getInstance().getTypeface(text.getFontName());
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setTextSize(text.fontSize * dstScale);
        Rect bounds = new Rect();
        paint.getTextBounds(text.text, 0, text.text.length(), bounds);
        // The text is centered in the text area, then shifted past the left cap: area 100, text
        // width 60 and left cap 12 give 32; negative results clamp to 0.
        aspect = (((float) textAreaAdd) - ((float) bounds.width())) / 2.0f + leftWidth;
        if (aspect < 0.0f) {
            aspect = 0.0f;
        }
        Padding insets = text.background.padding;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float extraHeight = (text.background.labelStyle != null && glyphSpacing.containsKey(text.background.labelStyle.fontId)) ? glyphSpacing.get(text.background.labelStyle.fontId) : 0.0f;
        // Font ascent is negative, so subtracting it puts the baseline one ascent below the scaled
        // top padding.
        float textY = (((extraHeight + insets.top) * scale) - metrics.ascent);
        String t = text.text;
        paint.setColor(text.textFormat.shadowColor);
        SizeF shadowOffset = text.textFormat.shadowOffset;
        dst.drawText(t, (aspect + labelBounds.left) + ((float) shadowOffset.width), (textY + labelBounds.top) + ((float) shadowOffset.height), paint);
        paint.setColor(text.textFormat.fontColor);
        dst.drawText(text.text, labelBounds.left + aspect, labelBounds.top + textY, paint);
        return new LabelMetrics(aspect, textY, -metrics.ascent);
    }
}
