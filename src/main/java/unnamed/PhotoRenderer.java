/*
 * Renders a frame's bitmap onto a canvas at a target size, either as a nine-patch-style label or
 * as a set of positioned object pieces, and paints multiply-blended colour or pattern backgrounds.
 * For a TilingBounds layer, drawItem splits the source bitmap and the target rect into four
 * corners, four edges and a centre around an inner rect. It draws the corners and centre scaled,
 * and stretches or tiles each edge by that edge's resizing mode. For an ObjectGroup layer, it
 * draws each object's slice of the bitmap where LabelGeometry.alignLabelRect places it. fitSize
 * repeats the label geometry to pick an integer multiple of the frame size; the renderer's shared
 * paint and bitmap feed all drawing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.lib.data.NABRect;

import java.util.ArrayList;
import java.util.List;

public final class PhotoRenderer extends PaintHolder {
    private static final boolean debugEnabled = DebugFlags.enabled;
    /**
     * Source image read by every drawItem call; it is dereferenced without a null check, so it
     * must be set before drawing.
     */
    public Bitmap bitmap;

    /**
     * Takes the builder's paint and bitmap by reference, so a builder whose paint was never set
     * gives a renderer with a null paint.
     */
    public PhotoRenderer(RendererBuilder builder) {
        this.paint = builder.paint;
        this.bitmap = builder.bitmap;
    }

    public PhotoRenderer() {
        // The same flags that reset() restores.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    /**
     * Paint.reset() clears all flags, so anti-alias, dither and bitmap filtering are turned back
     * on, matching the no-arg constructor; this also overwrites a paint that came from a builder.
     */
    @Override
    public final void reset() {
        super.reset();
        this.paint.reset();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    /**
     * Does nothing when the frame has no layer at that index, or when the layer is neither
     * TilingBounds nor ObjectGroup; a null layer Integer throws when it is unboxed. bounds and the
     * frame's photo rect give the fit scale, targetSize is the output size, and scale is passed on
     * to alignLabelRect.
     */
    public static void drawItem(Frame frame, Integer layer,
                                PhotoRenderer renderer, Canvas canvas,
                                SizeF targetSize, RectF bounds, float scale) {
        BaseLayer baseLayer = frame.getLayer(layer.intValue());
        if (baseLayer != null) {
            if ((baseLayer instanceof TilingBounds)) {
                // The whole label goes into one layer that is composited through the renderer's
                // paint on restore, so that paint's alpha and xfermode act once on the finished
                // label. piecePaint draws each piece opaque and in normal mode, so overlapping
                // pieces do not compound the alpha.
                int saveCount = canvas.saveLayer(0.0F, 0.0F, (float) targetSize.width,
                        (float) targetSize.height, renderer.paint, 31);
                Paint piecePaint = new Paint(renderer.paint);
                piecePaint.setAlpha(255);
                piecePaint.setXfermode(null);
                TilingBounds label = (TilingBounds) baseLayer;
                Bitmap source = renderer.bitmap;
                Crashlytics.log(Log.DEBUG, "FuzelLib", "-------9-patch Rendering-------");
                RectF photoRect = frame.getPhotoRect();
                float frameWidth = frame.frameWidth;
                float frameHeight = frame.frameHeight;
                RectF frameRect = new RectF(0.0F, 0.0F, frameWidth, frameHeight);
                float centerLeft = label.x;
                float centerTop = label.y;
                // The inner rect's right and bottom are the frame size plus label.width and
                // label.height, so on a 200x100 frame, label values x=30, y=20, width=-30,
                // height=-20 give the inner rect (30,20,170,80).
                float centerRight = frame.frameWidth + label.width;
                float centerBottom = frame.frameHeight + label.height;
                NABRect centerRect = new NABRect(centerLeft, centerTop, centerRight, centerBottom);
                // fitScale is the smaller axis ratio that fits the frame's photo rect inside
                // bounds; bounds 300x200 and a 150x50 photo rect give min(2, 4) = 2.
                double fitScale = Math.min(bounds.width() / photoRect.width(),
                        bounds.height() / photoRect.height());
                NABRect scaledFrame = NABRect.scaled(frameRect, (float) fitScale);
                NABRect scaledCenter = NABRect.scaled(centerRect, (float) fitScale);
                float sourceWidth = source.getWidth();
                float sourceHeight = source.getHeight();
                NABRect sourceRect = new NABRect(0.0F, 0.0F, sourceWidth, sourceHeight);
                // The inner rect is carried into bitmap pixels by the smaller of the
                // bitmap-to-frame ratios, which is 2 for a 400x200 bitmap on a 200x100 frame.
                NABRect sourceCenter = NABRect.scaled(centerRect,
                        Math.min(sourceRect.width() / frameRect.width(),
                                sourceRect.height() / frameRect.height()));
                float targetWidth = (float) targetSize.width;
                float targetHeight = (float) targetSize.height;
                NABRect targetRect = new NABRect(0.0F, 0.0F, targetWidth, targetHeight);
                // The target-space inner rect comes from alignLabelRect, using the all-docked,
                // zero-margin options of defaultOptions and the caller's scale.
                RectF targetCenter = LabelGeometry.alignLabelRect(scaledCenter, scaledFrame,
                        targetRect, defaultOptions(), scale);

                // Corners and center are drawn in one piece
                List<String> pieces = new ArrayList<>();
                pieces.add("TL");
                pieces.add("TR");
                pieces.add("BL");
                pieces.add("BR");
                pieces.add("C");
                // Each name cuts the matching cell from both the source and the target grids, so
                // each piece is stretched onto its target cell independently on each axis.
                for (String region : pieces) {
                    NABRect sourcePiece = regionFor(sourceRect, sourceCenter, region);
                    NABRect targetPiece = regionFor(targetRect, targetCenter, region);
                    // Growing the target cell by one pixel on every side makes neighbouring pieces
                    // overlap, hiding hairline gaps left by fractional coordinates.
                    targetPiece.inset(-1.0F, -1.0F);
                    canvas.drawBitmap(source, sourcePiece.toRect(), targetPiece, piecePaint);
                }

                // Edges are either stretched or repeated in tiles
                List<String> edges = new ArrayList<>();
                edges.add("T");
                edges.add("L");
                edges.add("R");
                edges.add("B");
                for (String edge : edges) {
                    NABRect sourcePiece = regionFor(sourceRect, sourceCenter, edge);
                    NABRect targetPiece = regionFor(targetRect, targetCenter, edge);
                    // Any mode other than "stretch" tiles the edge, and a null mode throws at
                    // equals.
                    String resizing = edge.equals("T") ? label.topResizingMode
                            : edge.equals("B") ? label.bottomResizingMode
                            : edge.equals("L") ? label.leftResizingMode : label.rightResizingMode;
                    if (resizing.equals("stretch")) {
                        targetPiece.inset(-1.0F, -1.0F);
                        canvas.drawBitmap(source, sourcePiece.toRect(), targetPiece, piecePaint);
                        continue;
                    }
                    // A tiled edge is split into repeatCount tiles, each near one source tile
                    // scaled to the edge's thickness. They are drawn as fullCount runs of
                    // tileCount tiles, each run showing the whole source edge, then one rest run
                    // of restCount tiles showing the leading part of the source edge. Example: a
                    // top edge with source 100x20, target 290x40 and 2 steps gives edgeScale 2,
                    // tileLength 100, repeatCount round(2.9) = 3, fullCount 1 and restCount 1.
                    int tileCount;
                    if (edge.equals("T")) {
                        tileCount = label.topTilingSteps;
                    } else if (edge.equals("B")) {
                        tileCount = label.bottomTilingSteps;
                    } else if (edge.equals("L")) {
                        tileCount = label.leftTilingSteps;
                    } else {
                        tileCount = label.rightTilingSteps;
                    }
                    boolean horizontal = edge.equals("T") || edge.equals("B");
                    // The scale follows the edge's thickness (the width ratio for left and right
                    // edges, the height ratio for top and bottom edges), so tiles keep the source
                    // aspect.
                    float edgeScale = targetPiece.width() / sourcePiece.width();
                    if (horizontal) {
                        edgeScale = targetPiece.height() / sourcePiece.height();
                    }
                    float tileLength = sourcePiece.height() / tileCount * edgeScale;
                    if (horizontal) {
                        tileLength = edgeScale * (sourcePiece.width() / tileCount);
                    }
                    // At least one tile is drawn even when the target edge is much shorter than a
                    // tile.
                    int repeatCount = Math.max(Math.round(targetPiece.height() / tileLength), 1);
                    if (horizontal) {
                        repeatCount = Math.max(Math.round(targetPiece.width() / tileLength), 1);
                    }
                    // repeatCount / tileCount is integer division, so a tileCount of 0 throws
                    // ArithmeticException here; 3 tiles with 2 steps gives one full run and one
                    // rest tile.
                    int fullCount = (int) Math.floor(repeatCount / tileCount);
                    int restCount = repeatCount - fullCount * tileCount;
                    float step = targetPiece.height() / repeatCount;
                    if (horizontal) {
                        step = targetPiece.width() / repeatCount;
                    }
                    // Tiles start at a whole-pixel length, and leftover is the part of the edge
                    // still unassigned: 290 - 3 * 96 = 2 in the example.
                    float pieceLength = (float) Math.floor(step);
                    float leftover = targetPiece.height() - repeatCount * pieceLength;
                    if (horizontal) {
                        leftover = targetPiece.width() - repeatCount * pieceLength;
                    }
                    // Each entry is the per-tile length of one full run; the run is drawn at that
                    // length times tileCount.
                    float[] lengths = new float[fullCount];
                    for (int k = 0; k < fullCount; k++) {
                        lengths[k] = pieceLength;
                    }
                    if (fullCount > 0 && restCount > 0) {
                        // Hand the leftover pixels out one at a time to the shortest piece
                        while (leftover > 0.0F) {
                            float shortest = Float.MAX_VALUE;
                            int shortestIndex = -1;
                            for (int k = 0; k < fullCount; k++) {
                                float candidate = lengths[k] + 1.0F / tileCount;
                                if (shortest > candidate) {
                                    shortestIndex = k;
                                    shortest = candidate;
                                }
                            }
                            if (shortestIndex != -1) {
                                // Each pass uses up one pixel of leftover. If the shortest run's
                                // per-tile length plus 1/tileCount exceeds pieceLength plus
                                // 1/restCount, the rest tiles grow instead; otherwise that run
                                // grows. In the example both passes grow the one run (96.5, then
                                // 97, which is not above 97), so the run spans 194 pixels and the
                                // rest run 96.
                                if (shortest > 1.0F / restCount + pieceLength) {
                                    pieceLength = 1.0F / restCount + pieceLength;
                                } else {
                                    lengths[shortestIndex] += 1.0F / tileCount;
                                }
                                leftover -= 1.0F;
                            }
                        }
                    } else if (fullCount == 0 && restCount > 0) {
                        // With no full run, the rest tiles share all of the leftover.
                        pieceLength += leftover / restCount;
                    } else if (restCount == 0 && fullCount > 0) {
                        // With no rest tiles, the leftover is spread evenly over every tile of
                        // every full run.
                        float extra = leftover / (fullCount * tileCount);
                        for (int k = 0; k < fullCount; k++) {
                            lengths[k] += extra;
                        }
                    }
                    float startX = targetPiece.left;
                    float startY = targetPiece.top;
                    PointF cursor = new PointF(startX, startY);
                    // Full runs are laid end to end from the edge's top-left corner, with cursor
                    // carrying each run's end to the next; a run that rounds to zero size is
                    // skipped.
                    for (int k = 0; k < fullCount; k++) {
                        float length = lengths[k];
                        PointF pieceSize;
                        if (!horizontal) {
                            float pieceWidth = Math.round(targetPiece.width());
                            float pieceHeight = Math.round(length * tileCount);
                            pieceSize = new PointF(pieceWidth, pieceHeight);
                        } else {
                            float pieceWidth = Math.round(length * tileCount);
                            float pieceHeight = Math.round(targetPiece.height());
                            pieceSize = new PointF(pieceWidth, pieceHeight);
                        }
                        if (pieceSize.x > 0.0F && pieceSize.y > 0.0F) {
                            NABRect piece = new NABRect(targetPiece);
                            if (!horizontal) {
                                piece.top = cursor.y;
                                piece.setHeight(pieceSize.y);
                                cursor.y = piece.bottom;
                            } else {
                                piece.left = cursor.x;
                                piece.setWidth(pieceSize.x);
                                cursor.x = piece.right;
                            }
                            canvas.drawBitmap(source, sourcePiece.toRect(), piece.toRectF(), piecePaint);
                        }
                    }
                    // The rest run starts at cursor and shows restCount/tileCount of the source
                    // edge from its leading end, so in the example a 96-pixel run draws the first
                    // 50 of the 100 source pixels.
                    if (restCount > 0) {
                        PointF restSize;
                        PointF restSourceSize;
                        if (!horizontal) {
                            float restWidth = targetPiece.width();
                            restSize = new PointF(restWidth, restCount * pieceLength);
                            float restSourceWidth = sourcePiece.width();
                            float restSourceHeight = sourcePiece.height() * restCount / tileCount;
                            restSourceSize = new PointF(restSourceWidth, restSourceHeight);
                        } else {
                            float restWidth = restCount * pieceLength;
                            float restHeight = targetPiece.height();
                            restSize = new PointF(restWidth, restHeight);
                            float restSourceWidth = sourcePiece.width() * restCount / tileCount;
                            float restSourceHeight = sourcePiece.height();
                            restSourceSize = new PointF(restSourceWidth, restSourceHeight);
                        }
                        if (restSize.x > 0.0F && restSize.y > 0.0F) {
                            NABRect piece = new NABRect(targetPiece);
                            if (!horizontal) {
                                piece.top = cursor.y;
                                piece.setHeight(targetPiece.bottom - piece.top);
                            } else {
                                piece.left = cursor.x;
                                piece.setWidth(targetPiece.right - piece.left);
                            }
                            NABRect restPiece = new NABRect(piece);
                            restPiece.setWidth(restSize.x);
                            restPiece.setHeight(restSize.y);
                            // The rest run's source rect is truncated to whole pixels.
                            int sourceLeft = (int) sourcePiece.left;
                            int sourceTop = (int) sourcePiece.top;
                            int sourceRight = (int) (restSourceSize.x + sourcePiece.left);
                            float sourcePieceTop = sourcePiece.top;
                            int sourceBottom = (int) (restSourceSize.y + sourcePieceTop);
                            canvas.drawBitmap(source, new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom),
                                    restPiece.toRectF(), piecePaint);
                        }
                    }
                }
                canvas.restoreToCount(saveCount);
            } else if ((baseLayer instanceof ObjectGroup)) {
                drawObjectTiles(frame, renderer.bitmap,
                        (ObjectGroup) baseLayer, renderer,
                        canvas, targetSize);
            }
        }
    }

    /**
     * Repeats drawItem's geometry without drawing, measuring corners against the unscaled frame
     * and inner rects. It returns the frame size times an integer factor: the largest corner
     * upscale (at least 1), capped by the scale at which the frame fills the target, truncated,
     * and never below 1. Example: for a 200x100 frame, a 600x200 target and a largest corner scale
     * of 2.4, fillScale is max(3, 2) = 3, the smaller value 2.4 truncates to 2, and the result is
     * 400x200.
     */
    public static SizeF fitSize(Frame frame, TilingBounds label,
                                SizeF targetSize, RectF bounds, float scale) {
        float targetWidth = (float) targetSize.width;
        float targetHeight = (float) targetSize.height;
        RectF photoRect = frame.getPhotoRect();
        RectF frameRect = new RectF(0.0F, 0.0F, frame.frameWidth, frame.frameHeight);
        NABRect centerRect = new NABRect(label.x, label.y,
                frame.frameWidth + label.width, frame.frameHeight + label.height);
        double fitScale = Math.min(bounds.width() / photoRect.width(),
                bounds.height() / photoRect.height());
        NABRect scaledFrame = NABRect.scaled(frameRect, (float) fitScale);
        NABRect scaledCenter = NABRect.scaled(centerRect, (float) fitScale);
        NABRect targetRect = new NABRect(0.0F, 0.0F, targetWidth, targetHeight);
        RectF targetCenter = LabelGeometry.alignLabelRect(scaledCenter, scaledFrame,
                targetRect, defaultOptions(), scale);
        List<String> corners = new ArrayList<>();
        corners.add("TL");
        corners.add("TR");
        corners.add("BL");
        corners.add("BR");
        float maxScale = 1.0F;
        for (String corner : corners) {
            NABRect sourcePiece = regionFor(frameRect, centerRect, corner);
            NABRect targetPiece = regionFor(targetRect, targetCenter, corner);
            float cornerScale = Math.max(targetPiece.width() / sourcePiece.width(),
                    targetPiece.height() / sourcePiece.height());
            if (cornerScale > maxScale)
                maxScale = cornerScale;
        }
        float fillScale = Math.max(targetWidth / frame.frameWidth, targetHeight / frame.frameHeight);
        int tileScale = Math.max((int) (maxScale > fillScale ? fillScale : maxScale), 1);
        return new SizeF(frame.frameWidth * tileScale, tileScale * frame.frameHeight);
    }

    /**
     * Draws only for a ColorBackground, or for a PatternItem whose fill is a Bitmap.
     */
    public static void drawBackground(Canvas canvas, SizeF size, Point offset,
                                      Background background, Object fill) {
        // Multiply blending darkens what the canvas already holds by the colour or pattern instead
        // of covering it.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        if (background instanceof ColorBackground) {
            paint.setColor(((ColorBackground) background).value);
            canvas.drawRect(0.0F, 0.0F, (float) size.width, (float) size.height, paint);
        } else if (background instanceof PatternItem && fill != null && fill instanceof Bitmap) {
            Bitmap pattern = (Bitmap) fill;
            paint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            int columns = (int) Math.ceil(offset.coordX / pattern.getWidth());
            int rows = (int) Math.ceil(offset.coordY / pattern.getHeight());
            // Shift the pattern so that it lines up with the given offset
            float shiftX = (float) (offset.coordX - columns * pattern.getWidth());
            float shiftY = (float) (offset.coordY - rows * pattern.getHeight());
            canvas.save();
            canvas.translate(shiftX, shiftY);
            // The rect is widened by the negative of the shift, so after translating, its far
            // edges land on size.width and size.height for any shift.
            canvas.drawRect(0.0F, 0.0F, (float) size.width - shiftX, (float) size.height - shiftY, paint);
            canvas.restore();
        }
    }

    /**
     * Returns one of nine cells of the grid formed by the outer rect and the inner rect's edges;
     * for example "T" spans the inner width from the outer top to the inner top. An unknown name
     * returns the rect unchanged from new NABRect().
     */
    private static NABRect regionFor(RectF outer, RectF inner, String region) {
        NABRect rect = new NABRect();
        if (region.equals("TL")) {
            rect.top = outer.top;
            rect.bottom = inner.top;
            rect.left = outer.left;
            rect.right = inner.left;
        } else if (region.equals("T")) {
            rect.top = outer.top;
            rect.bottom = inner.top;
            rect.left = inner.left;
            rect.right = inner.right;
        } else if (region.equals("TR")) {
            rect.top = outer.top;
            rect.bottom = inner.top;
            rect.left = inner.right;
            rect.right = outer.right;
        } else if (region.equals("L")) {
            rect.top = inner.top;
            rect.left = outer.left;
            rect.right = inner.left;
            rect.bottom = inner.bottom;
        } else if (region.equals("R")) {
            rect.left = inner.right;
            rect.top = inner.top;
            rect.right = outer.right;
            rect.bottom = inner.bottom;
        } else if (region.equals("BL")) {
            rect.top = inner.bottom;
            rect.bottom = outer.bottom;
            rect.left = outer.left;
            rect.right = inner.left;
        } else if (region.equals("B")) {
            rect.top = inner.bottom;
            rect.bottom = outer.bottom;
            rect.left = inner.left;
            rect.right = inner.right;
        } else if (region.equals("BR")) {
            rect.top = inner.bottom;
            rect.bottom = outer.bottom;
            rect.left = inner.right;
            rect.right = outer.right;
        } else if (region.equals("C")) {
            rect.left = inner.left;
            rect.top = inner.top;
            rect.right = inner.right;
            rect.bottom = inner.bottom;
        }
        return rect;
    }

    /**
     * All four sides are docked with zero margins and nothing is fixed or ratio-locked; a fresh
     * instance is built on each call.
     */
    private static LayoutBounds defaultOptions() {
        LayoutBounds options = new LayoutBounds();
        options.left = 0;
        options.top = 0;
        options.right = 0;
        options.bottom = 0;
        options.dockLeft = true;
        options.dockTop = true;
        options.dockRight = true;
        options.dockBottom = true;
        options.fixWidth = false;
        options.fixHeight = false;
        options.lockRatio = false;
        return options;
    }

    /**
     * For each object, its LayoutBounds give margins from the frame edges. The inset frame rect is
     * scaled into bitmap pixels for the source, and into the bitmap's fit size for the target,
     * which alignLabelRect then places within targetSize using those bounds and
     * frame.defaultScale. A null element in objects throws when its margins are read.
     */
    private static void drawObjectTiles(Frame frame,
                                        Bitmap bitmap, ObjectGroup group,
                                        PhotoRenderer renderer, Canvas canvas,
                                        SizeF targetSize) {
        Crashlytics.log(Log.DEBUG, "FuzelLib", "-------Object Rendering-------");
        for (int i = 0; i < (group.objects != null ? group.objects.size() : 0); i++) {
            LayoutBounds layoutBounds;
            if (group.objects != null && i >= 0 && i < group.objects.size()) {
                layoutBounds = group.objects.get(i);
            } else {
                layoutBounds = null;
            }
            Paint paint = renderer.paint;
            Rect insetRect = new Rect(layoutBounds.left, layoutBounds.top,
                    frame.frameWidth - layoutBounds.right,
                    frame.frameHeight - layoutBounds.bottom);
            float fitScale = (float) Math.min(targetSize.width / bitmap.getWidth(),
                    targetSize.height / bitmap.getHeight());
            float fitWidth = bitmap.getWidth() * fitScale;
            float fitHeight = fitScale * bitmap.getHeight();
            RectF sourceRect = new RectF(scaleRect(frame,
                    new SizeF(bitmap.getWidth(), bitmap.getHeight()), insetRect));
            RectF targetRect = LabelGeometry.alignLabelRect(
                    new RectF(scaleRect(frame, new SizeF(fitWidth, fitHeight), insetRect)),
                    new RectF(0.0F, 0.0F, fitWidth, fitHeight),
                    new RectF(0.0F, 0.0F, (float) targetSize.width, (float) targetSize.height),
                    layoutBounds, frame.defaultScale);
            // Each object is drawn in its own layer over its target rect, composited through the
            // renderer's paint, while the bitmap itself is drawn with a null paint.
            int saveCount = canvas.saveLayer(targetRect, paint, 31);
            Rect sourceBounds = new Rect();
            sourceRect.roundOut(sourceBounds);
            // Negative coordinates are clamped to zero on both rects, so neither reaches left of
            // or above the origin.
            sourceBounds.set(Math.max(sourceBounds.left, 0),
                    Math.max(sourceBounds.top, 0), Math.max(sourceBounds.right, 0),
                    Math.max(sourceBounds.bottom, 0));
            targetRect.set(Math.max(targetRect.left, 0.0F),
                    Math.max(targetRect.top, 0.0F), Math.max(targetRect.right, 0.0F),
                    Math.max(targetRect.bottom, 0.0F));
            canvas.drawBitmap(bitmap, sourceBounds, targetRect, null);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Maps a rect in frame units onto the given size by per-axis ratios, truncating each edge
     * toward zero; a 200x100 frame, size 400x200 and rect (10,5,190,95) give (20,10,380,190).
     */
    private static Rect scaleRect(Frame frame,
                                  SizeF size, Rect rect) {
        double scaleX = size.width / frame.frameWidth;
        double scaleY = size.height / frame.frameHeight;
        float left = rect.left;
        float floatScaleX = (float) scaleX;
        float top = rect.top;
        float floatScaleY = (float) scaleY;
        return new Rect((int) (left * floatScaleX), (int) (top * floatScaleY),
                (int) (floatScaleX * rect.right), (int) (rect.bottom * floatScaleY));
    }

    /**
     * bitmap has no public access, so it can only be set from within this package before build().
     */
    public static final class RendererBuilder {
        Bitmap bitmap;
        public Paint paint;

        public final PhotoRenderer build() {
            return new PhotoRenderer(this);
        }
    }
}
