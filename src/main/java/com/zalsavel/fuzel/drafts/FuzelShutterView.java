/*
 * Draws a shutter-like mosaic of flat polygons over the screen. When the inherited animator runs,
 * each piece shrinks and fades toward its own center, with pieces near the screen center going
 * first. Vertices are given in a 320 by 568 reference space, scaled to the display's pixel size,
 * and added as layers in onStart on the first draw. All pieces share one Paint, and each piece
 * sets its color and alpha just before it draws.
 */
package com.zalsavel.fuzel.drafts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import unnamed.CanvasDecorator;

public class FuzelShutterView extends AnimationView {
    // Basis
    private static final PointF referenceSize = new PointF(320, 568);
    /**
     * Static, so they are shared by every instance and overwritten by each one's initDimensions;
     * pieces map the 320 by 568 reference space onto viewSize.
     */
    private static PointF viewSize;
    private static PointF viewCenter;
    private Paint paint;
    // Colors
    private static final int colorBlack = Color.rgb(0, 0, 0);
    private static final int colorNearBlack = Color.rgb(12, 12, 12);
    private static final int colorDarkGray = Color.rgb(17, 17, 17);
    private static final int colorDim = Color.rgb(22, 22, 22);
    private static final int colorGray = Color.rgb(25, 25, 25);

    public FuzelShutterView(Context context) {
        super(context);
        initDimensions();
    }

    public FuzelShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions();
    }

    public FuzelShutterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDimensions();
    }

    private void initDimensions() {
        // Uses the display's full pixel size, not the view's measured size, so the mosaic is laid
        // out for the whole screen.
        viewSize = new PointF(this.getResources().getDisplayMetrics().widthPixels, this.getResources()
                .getDisplayMetrics().heightPixels);
        viewCenter = new PointF(viewSize.x / 2, viewSize.y / 2);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        animator.setPeakScale();
    }

    /**
     * Runs once, from the first onDraw, after initDimensions has set viewSize and viewCenter,
     * which each piece's constructor reads.
     */
    @Override
    protected final void onStart() {
        // Each piece is a closed polygon in reference coordinates, and neighbouring pieces reuse
        // vertices such as (37.5, 46.5) and (143.5, 93.5). Layers draw in this order, so later
        // pieces paint over earlier ones.
        this.addLayer(new ShutterPiece(colorBlack, new PointF(0, 0), new PointF(37.5f, 46.5f), new PointF(0, 117)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(0, 0), new PointF(92.5f, 0), new PointF(37.5f, 46.5f)));
        this.addLayer(new ShutterPiece(colorBlack, new PointF(92.5f, 0), new PointF(134.5f, 0), new PointF(143.5f, 93.5f),
                new PointF(37.5f, 46.5f)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(134.5f, 0), new PointF(153, 0),
                new PointF(220.5f, 104.5f), new PointF(143.5f, 93.5f)));
        this.addLayer(new ShutterPiece(colorNearBlack, new PointF(153, 0), new PointF(294.5f, 0), new PointF(220.5f,
                104.5f)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(294.5f, 0), new PointF(313.5f, 0), new PointF(275, 170),
                new PointF(220.5f, 104.5f)));
        this.addLayer(new ShutterPiece(colorNearBlack, new PointF(313.5f, 0), new PointF(320, 0),
                new PointF(320, 222.5f), new PointF(275, 170)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(37.5f, 46.5f), new PointF(72, 117),
                new PointF(0, 137.5f), new PointF(0, 117)));
        this.addLayer(new ShutterPiece(colorNearBlack, new PointF(37.5f, 46.5f), new PointF(143.5f, 93.5f), new PointF(
                72, 117)));
        this.addLayer(new ShutterPiece(colorBlack, new PointF(143.5f, 93.5f), new PointF(168, 178),
                new PointF(72, 117)));
        this.addLayer(new ShutterPiece(colorGray, new PointF(143.5f, 93.5f), new PointF(220.5f, 104.5f), new PointF(
                168, 178)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(220.5f, 104.5f), new PointF(275, 170), new PointF(168,
                178)));
        this.addLayer(new ShutterPiece(colorBlack, new PointF(275, 170), new PointF(281, 212), new PointF(168, 178)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(275, 170), new PointF(320, 222.5f), new PointF(320,
                240), new PointF(281, 212)));
        this.addLayer(new ShutterPiece(colorBlack, new PointF(72, 117), new PointF(67, 167), new PointF(0, 145),
                new PointF(0, 137.5f)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(72, 117), new PointF(168, 178), new PointF(67, 167)));
        this.addLayer(new ShutterPiece(colorNearBlack, new PointF(0, 145), new PointF(67, 167), new PointF(0, 185)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(67, 167), new PointF(0, 264), new PointF(0, 185)));
        this.addLayer(new ShutterPiece(colorDim, new PointF(67, 167), new PointF(168, 178), new PointF(0, 264)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(168, 178), new PointF(140, 284), new PointF(0, 264)));
        this.addLayer(new ShutterPiece(colorNearBlack, new PointF(168, 178), new PointF(242, 272), new PointF(140, 284)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(168, 178), new PointF(281, 212),
                new PointF(242, 272)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(281, 212), new PointF(283, 341), new PointF(242, 272)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(281, 212), new PointF(320, 240),
                new PointF(320, 304), new PointF(283, 341)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(0, 264), new PointF(140, 284), new PointF(0, 302)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(140, 284), new PointF(71, 386),
                new PointF(0, 337.5f), new PointF(0, 302)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(140, 284), new PointF(152, 472), new PointF(71, 386)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(140, 284), new PointF(238, 385),
                new PointF(152, 472)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(242, 272), new PointF(238, 385),
                new PointF(140, 284)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(242, 272), new PointF(283, 341),
                new PointF(238, 385)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(283, 341), new PointF(273, 390),
                new PointF(238, 385)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(320, 304), new PointF(320, 322.5f), new PointF(273,
                390), new PointF(283, 341)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(320, 322.5f), new PointF(320, 373), new PointF(273,
                390)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(0, 337.5f), new PointF(71, 386), new PointF(0, 470)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(71, 386), new PointF(47, 568), new PointF(0, 568),
                new PointF(0, 470)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(71, 386), new PointF(152, 472), new PointF(56.5f, 568),
                new PointF(47, 568)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(152, 472), new PointF(191, 568), new PointF(56.5f, 568)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(152, 472), new PointF(227, 486), new PointF(195.5f,
                568), new PointF(191, 568)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(238, 385), new PointF(227, 486),
                new PointF(152, 472)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(238, 385), new PointF(273, 390), new PointF(227, 486)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(273, 390), new PointF(298, 464), new PointF(227, 486)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(320, 373), new PointF(320, 419), new PointF(298, 464),
                new PointF(273, 390)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(227, 486), new PointF(312.5f, 568), new PointF(195.5f,
                568)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(298, 464), new PointF(320, 561), new PointF(320, 568),
                new PointF(312.5f, 568), new PointF(227, 486)));
        this.addLayer(new ShutterPiece(colorDarkGray, new PointF(320, 419), new PointF(320, 561), new PointF(298, 464)));
    }

    /**
     * One polygon layer. The constructor scales its points, closes the path, stores its bounds and
     * computes delay; draw renders it at full size, and drawWithProgress renders it at a size
     * chosen from progress.
     */
    final class ShutterPiece extends CanvasDecorator {
        Path path;
        int color;
        private RectF bounds;
        private Matrix scaleMatrix;
        private Path scaledPath;
        private float delay;
        private Bitmap cache;

        /**
         * Needs at least one point: the first starts the path, the rest add straight edges, and
         * close joins the last point back to the first.
         */
        public ShutterPiece(int color, PointF... points) {
            bounds = new RectF();
            scaleMatrix = new Matrix();
            scaledPath = new Path();
            path = new Path();
            // Example on a 1080 by 1920 display: (160, 284) maps to (540, 960), the screen center.
            PointF scaledPoint = scalePoint(points[0]);
            path.moveTo(scaledPoint.x, scaledPoint.y);
            for (int i = 1; i < points.length; i++) {
                scaledPoint = scalePoint(points[i]);
                path.lineTo(scaledPoint.x, scaledPoint.y);
            }
            path.close();
            this.color = color;
            path.computeBounds(bounds, true);
            // Example: bounds centered at (540, 1560) with screen center (540, 960) give a
            // distance of 600 and a delay of 600 / 960 = 0.625.
            PointF ownerCenter = new PointF(bounds.centerX(), bounds.centerY());
            PointF centerScreen = viewCenter;
            // Distance from the screen center, relative to half the screen height
            delay = (float) Math.sqrt(Math.pow(ownerCenter.x - centerScreen.x, 2.0) + Math.pow(ownerCenter.y
                    - centerScreen.y, 2.0)) / viewCenter.y;
            cache = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canc = new Canvas(cache);
            canc.drawPath(path, paint);
        }

        /**
         * Scales x and y separately, so pieces stretch with the display's aspect ratio.
         */
        private PointF scalePoint(PointF point) {
            return new PointF(point.x / referenceSize.x * viewSize.x, point.y / referenceSize.y * viewSize.y);
        }

        @Override
        public final void drawWithProgress(Canvas canvas, float progress) {
            float scale;
            // With delay 0.625: progress 0.5 keeps scale 1, progress 1.0 gives 0.625, and progress
            // 1.625 or more gives 0. Each piece thus takes one unit of progress to vanish after
            // its delay.
            if (progress - delay >= 1.0f) { // Complete!
                scale = 0;
            } else if (progress <= delay) { // Stand by
                scale = 1.0f;
            } else {
                scale = 1.0f - (progress - delay);
            }
            drawScaled(canvas, scale);
        }

        @Override
        public final void draw(Canvas canvas) {
            // Used whenever the animator is not animating, drawing the piece at full size and full
            // opacity.
            drawScaled(canvas, 1.0f);
        }

        /**
         * Scale sets both size and opacity: 0.5 gives alpha 127 (255 × 0.5, truncated) and half
         * size, while 0 draws nothing visible.
         */
        private void drawScaled(Canvas canvas, float scale) {
            paint.setColor(Color.argb((int) (255.0f * scale), Color.red(color), Color.green(color), Color.blue(color)));
            scaleMatrix.reset();
            // Scaling about the bounds center keeps each piece shrinking in place rather than
            // toward the canvas origin.
            scaleMatrix.postScale(scale, scale, bounds.centerX(), bounds.centerY());
            scaledPath.reset();
            // Writes into the reused scaledPath, leaving path unchanged for later draws.
            path.transform(scaleMatrix, scaledPath);
            canvas.drawPath(scaledPath, paint);
        }

    }
}
