/*
 * Reacts to collage view events by changing visibility, resetting transforms, syncing scale and
 * translation to a moved rectangle, or starting a spring animation computed from a target layout
 * rectangle. Each callback acts only on the view it receives, and no state is kept between calls.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.FuzelViewRestoreListener;

public final class FuzelTransitionAnimator implements FuzelChangeListener {

    @Override
    public final void onViewSelectionChanged(View view, boolean selected) {
        if (selected) {
            // Selected views are hidden at once, while deselected ones leave through slideOut.
            view.setVisibility(View.INVISIBLE);
        } else {
            ViewAnimations.slideOut(view, null).start();
        }
    }

    @Override
    public final void onViewHighlightChanged(View view, boolean maximized) {
        if (maximized) {
            view.setVisibility(View.VISIBLE);
        } else {
            ViewAnimations.slideIn(view, null).start();
        }
    }

    @Override
    public final void onContainerChanged(FuzelContainer container) {
        // Alpha, visibility, scale and translation left over from earlier animations are cleared
        // so the new container's view starts untransformed.
        FuzelView fuzelView = container.getFuzelView();
        // reset the view state
        fuzelView.setAlpha(1);
        fuzelView.setVisibility(View.VISIBLE);
        fuzelView.setScaleX(1);
        fuzelView.setScaleY(1);
        fuzelView.setTranslationX(0);
        fuzelView.setTranslationY(0);
    }

    @Override
    public final void onFuzelRectChanged(FuzelView view, RectF movedRect) {
        if (movedRect == null) {
            return;
        }

        // sync the view
        float displayScale = movedRect.width() / view.getFrameRect().width();
        // A single factor taken from the widths scales both axes. Example: a frame 200 wide and a
        // moved rect 100 wide at left 50, with left margin 10, give scale 0.5 and translationX 40.
        view.setScaleX(displayScale);
        view.setScaleY(displayScale);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        view.setTranslationX(movedRect.left - layoutParams.leftMargin);
        view.setTranslationY(movedRect.top - layoutParams.topMargin);
    }

    @Override
    public final void onFuzelLayoutChanged(FuzelView view, RectF rect) {
        ViewSpringListener listener = new ViewSpringListener(view);
        // A zero or negative size returns before any scale is computed from rect.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }

        // reset
        view.setTranslationX(0);
        view.setTranslationY(0);

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        float restScaleX = rect.width() / viewWidth;
        float restScaleY = rect.height() / viewHeight;

        PointF restScale = new PointF(restScaleX, restScaleY);
        // The smaller axis ratio becomes the single scale handed to the spring.
        float restScalePP = Math.min(restScale.x, restScale.y);

        // calculate to translation in pixel
        Rect visibleRect = new Rect();
        view.getGlobalVisibleRect(visibleRect);

        // Negated on-screen offset of the view's visible part.
        float restTranslationX = -visibleRect.left;
        float restTranslationY = -visibleRect.top;

        // we need to consider view.scale
        float existingScaleX = view.scale;
        float existingScaleY = view.scale;

        // find origin
        Point originPoint;
        originPoint = new Point();
        Matrix fromMatrix = new Matrix();
        fromMatrix.setScale(existingScaleX, existingScaleY);
        fromMatrix.postTranslate(0, 0);
        float[] matrixValues = {restTranslationX, restTranslationY};
        Matrix fromMatrixInvert = new Matrix();
        // Undoing the view's current uniform scale gives that offset in unscaled view coordinates,
        // which is then mapped with the new per-axis scale.
        fromMatrix.invert(fromMatrixInvert);
        fromMatrixInvert.mapPoints(matrixValues);
        originPoint.setCoordinates(matrixValues[0], matrixValues[1]);

        // map the origin with the new scale
        float newScaleX = restScale.x;
        float newScaleY = restScale.y;
        float resTranslationX = (float) originPoint.coordX;
        float resTranslationY = (float) originPoint.coordY;
        Point point = new Point();
        Matrix toMatrix = new Matrix();
        toMatrix.setScale(newScaleX, newScaleY);
        toMatrix.postTranslate(0, 0);
        float[] matrixValues2 = {resTranslationX, resTranslationY};
        toMatrix.mapPoints(matrixValues2);
        point.setCoordinates(matrixValues2[0], matrixValues2[1]);

        // actual translation, adjusted by the visible offset of the view
        float translationX = (float) (point.coordX - rect.left - restTranslationX
                + visibleRect.left * restScale.x / view.scale);
        double translationYOffset = point.coordY - rect.top - restTranslationY;
        float translationY = (float) (visibleRect.top * restScale.y / view.scale + translationYOffset);

        // Example with view.scale 1, no visible offset and rect.left 20: the origin and the mapped
        // point are 0, translationX is -20, and the value handed to FuzelViewRestoreListener is
        // 20. The listener receives the uniform scale and these negated translations.
        PointF restTranslation = new PointF(translationX, translationY);
        float restTranslationPPX = -restTranslation.x;
        float restTranslationPPY = -restTranslation.y;

        // start spring
        SpringAnimator.createWithTension(35.0F,
                new FuzelViewRestoreListener(view, listener, restScalePP, restTranslationPPX, restTranslationPPY)).start();
    }
}
