/*
 * Scale-and-offset arithmetic that maps photo and mold coordinates into render space and back,
 * with no shared state.
 */
package unnamed;

import android.graphics.RectF;

import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.photo.PhotoItem;

public
final
class
        PhotoFitUtils {

    public static Point transformPoint(float scale, float px, float py, float dx, float dy) {
        // Scales the point about the origin, then shifts it: scale 2, point (3,4) and shift (10,0)
        // give (16,8).
        final Point result = new Point(
                scale * px + dx,
                scale * py + dy
        );
        return result;
    }

    public static RectF computeRect(float scale, float width, float height, float offsetX, float offsetY,
                                    float dx, float dy) {
        final float left, top, right, bottom;
        final RectF result = new RectF();

        // The rectangle is centred on (offsetX, offsetY) before scaling: scale 2, size 4x2, centre
        // (5,5) and no shift give left 6, top 8, right 14, bottom 12.
        left = scale * (offsetX - width / 2f) + dx;
        top = scale * (offsetY - height / 2f) + dy;
        right = left + scale * width;
        bottom = top + scale * height;

        result.set(left, top, right, bottom);

        return result;
    }

    public static MoldRenderer.Point3 computeFitResult(Mold mold, PhotoItem p, double renderWidth, double renderHeight) {
        MoldRenderer.Point3 result = new MoldRenderer.Point3();
        double scale;
        float halfWidth, halfHeight;

        result.x = p.getX();
        // Takes the smaller ratio, so the whole mold fits: a 100x200 mold in a 400x400 render
        // gives min(4,2)=2.
        scale = Math.min(
                renderWidth / mold.getScaledWidth(),
                renderHeight / mold.getScaledHeight()
        );

        final float offsetX = (float) p.centerX;
        final float offsetY = (float) p.centerY;
        halfWidth = (float) p.getWidth() / 2f;
        halfHeight = (float) p.getHeight() / 2f;

        // The photo's getX value serves as the rotation angle, just as it also fills result.x.
        double rotAngle = p.getX();
        // Rotates the photo's top-left corner about its centre; y and z then hold that rotated
        // corner scaled into render space.
        final Point rPoint = GeometryMath.rotateAround(
                new Point(offsetX - halfWidth, offsetY - halfHeight),
                new Point(offsetX, offsetY),
                (float) rotAngle
        );

        result.y = rPoint.coordX * scale;
        result.z = rPoint.coordY * scale;

        return result;
    }

    public static MoldRenderer.Bounds computeScaleResult(
            Mold mold, double renderWidth, double renderHeight,
            double angle,
            double x, double y,
            double factor, double width, double height) {
        MoldRenderer.Bounds result = new MoldRenderer.Bounds();
        double scale;
        result.angle = angle;
        // Mold over render size, larger ratio (inverse of the fit scale): a 100x200 mold with
        // 400x400 render gives max(0.25,0.5)=0.5.
        scale = Math.max(
                mold.getScaledWidth() / renderWidth,
                mold.getScaledHeight() / renderHeight
        );
        result.x = x * scale;
        result.y = y * scale;
        // Width and height both apply factor and then the inverse scale, so they stay consistent
        // with x and y.
        result.width = width * factor * scale;
        result.height = scale * (height * factor);
        return result;
    }
}
