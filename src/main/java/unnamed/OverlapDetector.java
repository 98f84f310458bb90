/*
 * Finds which decor items on the view's decor layer overlap and returns their id pairs.
 * findOverlaps checks every pair of items. It first maps one item's rotated rectangle into the
 * other item's unrotated frame and tests it against that rectangle. Only when this cheap test
 * passes does it call overlapsPixels, which draws the other item's bitmap into the first item's
 * pixel space, keeps only pixels that both bitmaps cover through a SRC_IN blend, and scans for any
 * that remain. Both stages log their outcome.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.ui.DecorItemView;
import com.zalsavel.fuzel.ui.DecorLayerView;
import com.zalsavel.fuzel.ui.FuzelView;

import java.util.ArrayList;
import java.util.List;

public final class OverlapDetector {
    private static final boolean DEBUG = AppFlags.enabled;

    public CollageTemplate source;
    public FuzelView view;
    public FuzelCanvasPresenter editor;
    public String name;
    public String subtitle;
    public String footer;
    public String titleText;
    public UploadCallback callback;
    /** The upload folder, its images folder and its fuzel.json, as laid out before uploading. */
    public String rootPath;
    public String imagesPath;
    public String jsonPath;

    /**
     * Only these four fields are set here; the text fields, the callback and the paths stay null
     * until assigned directly.
     */
    public OverlapDetector(CollageTemplate source, FuzelView view, FuzelCanvasPresenter editor, String name) {
        this.source = source;
        this.view = view;
        this.editor = editor;
        this.name = name;
    }

    public final List<MutablePair<String, String>> findOverlaps() {
        List<MutablePair<String, String>> result = new ArrayList<>();
        DecorLayerView rootView = view.getDecorLayerView();

        // A single Paint is shared by every pair. SRC_IN keeps drawn pixels only where the
        // destination already has alpha, so after compositing only pixels that both items cover
        // survive.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Each unordered pair is checked once because j starts after i; for example, 4 items give
        // 6 pairs.
        final int count = rootView.getChildCount();
        boolean overlap;
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                overlap = false;

                final DecorItemView decorItemView = rootView.getItemAt(i);
                final DecorItemView otherDecorItemView = rootView.getItemAt(j);

                RectF viewRect = new RectF(decorItemView.getTargetVisibleRect());
                float currentViewRotation = decorItemView.getRotation();
                RectF otherViewRect = new RectF(otherDecorItemView.getTargetVisibleRect());
                float otherViewRotation = otherDecorItemView.getRotation();

                // Corners of item i before rotation, clockwise from top-left.
                final Point p1 = new Point(viewRect.left, viewRect.top);
                final Point p2 = new Point(viewRect.right, viewRect.top);
                final Point p3 = new Point(viewRect.right, viewRect.bottom);
                final Point p4 = new Point(viewRect.left, viewRect.bottom);

                final Point refViewCenter = new Point(viewRect.centerX(), viewRect.centerY());
                final Point otherViewCenter = new Point(otherViewRect.centerX(),
                        otherViewRect.centerY());

                // Rotate the 4 points of the view around this view center 
                // with this view rotation angle.
                final Point p1r = GeometryMath.rotateAround(p1, refViewCenter, currentViewRotation);
                final Point p2r = GeometryMath.rotateAround(p2, refViewCenter, currentViewRotation);
                final Point p3r = GeometryMath.rotateAround(p3, refViewCenter, currentViewRotation);
                final Point p4r = GeometryMath.rotateAround(p4, refViewCenter, currentViewRotation);

                // Rotate 4 points of this view around the other view center
                // with the negated other view rotation angle.
                final Point p1rr = GeometryMath.rotateAround(p1r, otherViewCenter, -otherViewRotation);
                // Together with the rotation above, this puts item i's outline into item j's
                // unrotated frame, where j is simply otherViewRect, so the rectangle test below
                // can use plain axis-aligned bounds.
                final Point p2rr = GeometryMath.rotateAround(p2r, otherViewCenter, -otherViewRotation);
                final Point p3rr = GeometryMath.rotateAround(p3r, otherViewCenter, -otherViewRotation);
                final Point p4rr = GeometryMath.rotateAround(p4r, otherViewCenter, -otherViewRotation);

                // Check whether they are intersect.
                if (GeometryUtils.intersectsRect(p1rr, p2rr, p3rr, p4rr, otherViewRect)) {
                    // Reached only when the rotated bounds intersect. The pixel check then takes
                    // first the item with the smaller rect area (item j on a tie), so the pixel
                    // scan runs over that item's bitmap.
                    Crashlytics.log(Log.INFO, "Challenge", "Two item bounds overlap: " + decorItemView.getItemAID() + "-" + otherDecorItemView.getItemAID());
                    // Now check against pixels
                    if (GeometryMath.area(viewRect) < GeometryMath.area(otherViewRect))
                        overlap = overlapsPixels(decorItemView, otherDecorItemView, paint);
                    else
                        overlap = overlapsPixels(otherDecorItemView, decorItemView, paint);
                    Crashlytics.log(Log.INFO, "Challenge", "Two items overlap: " + overlap);
                }

                // A pair whose bounds do not meet keeps overlap false and is never checked at
                // pixel level.
                if (overlap) {
                    // The pair stores item j's id first, then item i's id.
                    result.add(new MutablePair<>(otherDecorItemView.getItemId(), decorItemView.getItemId()));
                }
            }
        }
        return result;
    }

    /**
     * Returns true when some pixel of decorItemView's bitmap is also covered by
     * otherDecorItemView's bitmap, placed at their relative position and rotation.
     */
    private static boolean overlapsPixels(DecorItemView decorItemView,
                                          DecorItemView otherDecorItemView, Paint paint) {
        RectF viewRect = new RectF(decorItemView.getTargetVisibleRect());
        float currentViewRotation = decorItemView.getRotation();
        RectF otherViewRect = new RectF(otherDecorItemView.getTargetVisibleRect());
        float otherViewRotation = otherDecorItemView.getRotation();

        // The other item's corners are mapped in three steps: by its own rotation into layout
        // space, by this item's negated rotation into this item's unrotated frame, then by a shift
        // that makes this item's top-left the origin.
        final Point p1 = new Point(otherViewRect.left, otherViewRect.top);
        final Point p2 = new Point(otherViewRect.right, otherViewRect.top);
        final Point p3 = new Point(otherViewRect.right, otherViewRect.bottom);
        final Point p4 = new Point(otherViewRect.left, otherViewRect.bottom);

        final Point refViewCenter = new Point(otherViewRect.centerX(), otherViewRect.centerY());
        final Point otherViewCenter = new Point(viewRect.centerX(), viewRect.centerY());

        // Rotate the other view's corners around its own center
        // with its rotation angle.
        final Point p1r = GeometryMath.rotateAround(p1, refViewCenter, otherViewRotation);
        final Point p2r = GeometryMath.rotateAround(p2, refViewCenter, otherViewRotation);
        final Point p3r = GeometryMath.rotateAround(p3, refViewCenter, otherViewRotation);
        final Point p4r = GeometryMath.rotateAround(p4, refViewCenter, otherViewRotation);

        // Then rotate them around this view center
        // with the negated rotation angle of this view.
        final Point p1rr = GeometryMath.rotateAround(p1r, otherViewCenter, -currentViewRotation);
        final Point p2rr = GeometryMath.rotateAround(p2r, otherViewCenter, -currentViewRotation);
        final Point p3rr = GeometryMath.rotateAround(p3r, otherViewCenter, -currentViewRotation);
        final Point p4rr = GeometryMath.rotateAround(p4r, otherViewCenter, -currentViewRotation);

        // After the shift, p1rr is the other item's top-left corner in this item's local
        // coordinates. For example, with no rotation, an other rect at left 120 against this rect
        // at left 100 gives x = 20.
        p1rr.translate(-viewRect.left, -viewRect.top);
        p2rr.translate(-viewRect.left, -viewRect.top);
        p3rr.translate(-viewRect.left, -viewRect.top);
        p4rr.translate(-viewRect.left, -viewRect.top);

        // Rotating by the angle difference and then translating to p1rr puts the other bitmap's
        // origin at that corner with its relative tilt. The rotation is about the bitmap's own
        // origin, which is the top-left corner used above.
        Matrix transformMat = new Matrix();
        transformMat.postRotate(otherViewRotation - currentViewRotation);
        transformMat.postTranslate((float) p1rr.coordX, (float) p1rr.coordY);

        Bitmap prevBitmap = decorItemView.getEntry().bitmap;
        Bitmap otherBitmap = otherDecorItemView.getEntry().bitmap;

        // dstCanvas starts with this item's pixels and becomes the destination of the SRC_IN
        // blend.
        Bitmap dstCanvas = Bitmap.createBitmap(prevBitmap, 0, 0, prevBitmap.getWidth(), prevBitmap.getHeight());
        Canvas overlayCanvas = new Canvas(dstCanvas);
        // Transparent layer the size of this item's bitmap. The other bitmap is drawn into it, and
        // whatever falls outside its bounds is clipped away.
        Bitmap source = Bitmap.createBitmap(prevBitmap.getWidth(), prevBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        source.eraseColor(0x00000000);
        Canvas sourceCanvas = new Canvas(source);
        sourceCanvas.drawBitmap(otherBitmap, transformMat, null);
        // Because source covers all of dstCanvas from (0, 0), the blend rewrites every pixel, and
        // any pixel not covered by both items becomes transparent.
        overlayCanvas.drawBitmap(source, 0.0f, 0.0f, paint);

        // Mapping the other bitmap's corners through the same matrix gives its bounding box, which
        // limits the scan. Outside that box source is transparent, so no pixel there can remain.
        float[] corners = new float[]{
                0, 0,   // top-left
                otherBitmap.getWidth(), 0,  // top-right
                otherBitmap.getWidth(), otherBitmap.getHeight(),  // bottom-right
                0, otherBitmap.getHeight() // bottom-left
        };
        transformMat.mapPoints(corners);

        Point pa = new Point(corners[0], corners[1]);
        Point pb = new Point(corners[2], corners[3]);
        Point pc = new Point(corners[4], corners[5]);
        Point pd = new Point(corners[6], corners[7]);

        // Determining the intersection rect.
        final int minX = Math.max((int) GeometryMath.minXOfPoints(new Point[]{pa, pb, pc, pd}), 0);
        final int maxX = Math.min((int) Math.ceil(GeometryMath.maxXOfPoints(pa, pb, pc, pd)),
                dstCanvas.getWidth());

        final int minY = Math.max((int) GeometryMath.minYOfPoints(pa, pb, pc, pd), 0);
        final int maxY = Math.min((int) Math.ceil(GeometryMath.maxYOfPoints(pa, pb, pc, pd)),
                dstCanvas.getHeight());
        // Go over these pixels to determine whether they have non-transparent colors.
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                int color = dstCanvas.getPixel(x, y);
                // Color.TRANSPARENT is 0, so any nonzero pixel value counts as overlap, and the
                // first one ends the scan.
                if (color != Color.TRANSPARENT) {
                    return true;
                }
            }
        }
        // An empty box, such as one lying wholly outside the bitmap so that min reaches max, also
        // ends here.
        return false;

    }
}
