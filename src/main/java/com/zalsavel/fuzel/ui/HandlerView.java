/*
 * Draws an editing handle over one collage item: a nine-patch frame around the item's bitmap, plus
 * a separate knob ImageView centred on the frame's bottom-right corner. applyTarget reads the
 * item's visible rect, rotation and bitmap, then sizes and places this view through RelativeLayout
 * margins inside the container. During a gesture, applyTransform lays view scale, rotation and
 * translation on top of that placement; animateBack springs those values back to zero and then
 * calls resetHandler. hitTestType sorts a touch into knob, item or neither. boundsRect is set only
 * by applyTarget and is read by drawing, the pivot and knob placement, so applyTarget must run
 * before layoutKnob, resetHandler or the hit tests.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.maths.Point;

import unnamed.BitmapEntry;
import unnamed.TouchUtils;
import unnamed.AnimationTarget;
import unnamed.ItemHandler;
import unnamed.Config;
import unnamed.Refreshable;
import unnamed.SpringAnimator;
import unnamed.TargetInfo;
import unnamed.TransformState;

public class HandlerView extends View implements AnimationTarget, TargetInfo {
    public RelativeLayout container;
    ItemHandler target;
    /**
     * Gesture totals such as base rotation and current scale; animateBack reads them and
     * resetHandler resets them.
     */
    public TransformState touchData;
    /**
     * Content area in this view's local coordinates, inset by the frame padding; it stays null
     * until applyTarget runs.
     */
    public RectF boundsRect;
    public ImageView knobView;
    public Refreshable interactionCallback;
    public boolean drawFrame = true;
    public boolean selected;
    public boolean animating = false;
    protected boolean interactable = true;
    private NinePatchDrawable frameDrawable;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
            | Paint.ANTI_ALIAS_FLAG);
    private Bitmap trashBitmap;
    private BitmapEntry currentEntry;
    private int defaultColor;
    /**
     * 0 means no fill; 1 and 2 make onDraw fill boundsRect with the colour chosen in
     * setHighlightMode.
     */
    private int highlightMode = 0;
    int knobWidth, knobHeight;
    /**
     * Nine-patch padding; it insets the content inside this view and grows the view by the same
     * amount.
     */
    private Rect padding;

    public HandlerView(Context context) {
        super(context);
        init(context);
    }

    public HandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HandlerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    private void init(Context context) {
        Resources resources = context.getResources();
        // Captured before any highlight colour is set, so setHighlightMode can restore it for mode
        // 0.
        defaultColor = paint.getColor();
        if (knobView == null) {
            knobView = new ImageView(context);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            knobView.setLayoutParams(lp);
            knobView.setAdjustViewBounds(true);
        }
        knobView.setImageResource(R.drawable.ic_handlerview_knob_normal);
        // Knob size comes from dimensions, not from the image, and is used for the knob layout and
        // its hit rect.
        knobWidth = (int) getResources().getDimension(R.dimen.handlerview_knob_width);
        knobHeight = (int) getResources().getDimension(R.dimen.handlerview_knob_height);
        frameDrawable = (NinePatchDrawable) resources.getDrawable(R.drawable.bg_handlerview_rectangle);
        frameDrawable.setDither(true);
        padding = new Rect();
        // The frame's own padding decides how far the content is inset, so the frame border sits
        // just outside the item.
        frameDrawable.getPadding(padding);
        touchData = new TransformState();
    }

    public void setInteractionCallback(Refreshable refreshable) {
        this.interactionCallback = refreshable;
    }

    /**
     * Places and sizes this view to cover the target item, clears any gesture transform, and
     * re-lays the knob; it does nothing when no target is set.
     */
    public final void applyTarget() {
        if (target != null) {
            // Get collage view scale
            int containerCoord[] = new int[2];
            container.getLocationOnScreen(containerCoord);
            float scale = 1.0f;
            int[] oriCoord = new int[]{0, 0};
            if (container instanceof FuzelContainer) {
                FuzelView fuzelView = ((FuzelContainer) container).fuzelView;
                scale = fuzelView.scale;
                fuzelView.decorLayerView.getLocationOnScreen(oriCoord);
                // calculate offset
                oriCoord[0] = (int) (oriCoord[0] - containerCoord[0] * scale);
                oriCoord[1] = (int) (oriCoord[1] - containerCoord[1] * scale);
            }
            // Acquire mappedRect of the target
            Rect mappedRect = target.getTargetVisibleRect();
            // After this offset and the terms in newLeft, the container position cancels out:
            // newLeft equals target left * scale + decor layer x - container x - padding.left. For
            // example, outside a FuzelContainer (scale 1, offset 0), a target left of 100 with
            // padding 12 gives a margin of 88.
            mappedRect.offset(containerCoord[0],        // To screen coordinate => calculate offset also
                    containerCoord[1]);
            // Extra room of half a knob is added so that the knob centred on the corner fits. For
            // example, width 100 at scale 1.5, with padding 10+10 and knob 40, gives 150 + 20 + 20
            // = 190.
            int newWidth = (int) (mappedRect.width() * scale
                    + padding.left + padding.right
                    + knobWidth / 2.0f);
            int newHeight = (int) (mappedRect.height() * scale
                    + padding.top + padding.bottom
                    + knobHeight / 2.0f);
            int newLeft = (int) (mappedRect.left * scale - containerCoord[0] - padding.left
                    + oriCoord[0]);
            int newTop = (int) (mappedRect.top * scale - containerCoord[1] - padding.top
                    + oriCoord[1]);
            // Adjust bound to match with mapped rect
            ViewGroup.LayoutParams lpp = getLayoutParams();
            RelativeLayout.LayoutParams lp;
            if (lpp != null && lpp instanceof RelativeLayout.LayoutParams)
                lp = (RelativeLayout.LayoutParams) lpp;
            else
                lp = new RelativeLayout.LayoutParams(0, 0);
            lp.width = newWidth;
            lp.height = newHeight;
            lp.setMargins(newLeft, newTop, 0, 0);
            setLayoutParams(lp);
            // Clears any leftover gesture transform, so the layout margins alone give the
            // position.
            setScaleX(1.0f);
            setScaleY(1.0f);
            setTranslationX(0);
            setTranslationY(0);
            // Local content rect, inset by the frame padding and built from the scaled target
            // size.
            boundsRect = new RectF(padding.left, padding.top, padding.left
                    + mappedRect.width() * scale, padding.top + mappedRect.height() * scale
            );
            // Set rotation to available value
            float rotation = target.getTargetRotation();
            // The pivot is the content centre, so the target's rotation turns the frame about the
            // item's centre and not about the view's centre.
            setPivotX(boundsRect.left + boundsRect.width() / 2.0f);
            setPivotY(boundsRect.top + boundsRect.height() / 2.0f);
            setRotation(rotation);
            // Get Bitmap Entry (for drawContent)
            BitmapEntry entry = target.getEntry();
            if (entry != null) {
                currentEntry = entry;
            } else if (currentEntry != null) {
                currentEntry = null;
            }
            layoutKnob();
            // The handler is raised first and the knob second, so the knob stays above the frame.
            bringToFront();
            knobView.bringToFront();
            target.resetState();
            invalidate();
        }
    }

    /**
     * <h2>setVisibleState</h2><br/>
     * set visible state of this view
     */
    @Override
    public final void setVisibleState(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Handle knob visibility also
        if (knobView != null) {
            // The knob is hidden for either value; resetHandler makes it visible again.
            knobView.setVisibility(View.INVISIBLE);
        }
    }

    public ItemHandler getTarget() {
        return target;
    }

    /**
     * Applies gesture deltas as view properties about the content centre, without changing layout.
     * Rotation is added to touchData.baseRotation, and scale is absolute, not relative. It does
     * nothing until boundsRect exists.
     */
    public final void applyTransform(float deltaX, float deltaY, float deltaRotation, float scaleFactor) {
        // Pivot is coordinate of local target
        PointF pivotPoint = getPivotPoint();
        if (pivotPoint != null) {
            setPivotX(pivotPoint.x);
            setPivotY(pivotPoint.y);
            setRotation(touchData.baseRotation + deltaRotation);
            setScaleX(scaleFactor);
            setScaleY(scaleFactor);
            setTranslationX(deltaX);
            setTranslationY(deltaY);
            // The knob is laid out through the container's RelativeLayout, so the container is
            // asked to lay out again.
            container.requestLayout();
            // Invalidate (for redraw)
            invalidate();
        }
    }

    /**
     * Needs boundsRect to be set already, because layoutKnob maps its corner.
     */
    public final void resetHandler() {
        touchData.reset();
        layoutKnob();
        setKnobHighlighted(false);
        knobView.setVisibility(View.VISIBLE);
        invalidate();
    }

    public final void animateBack() {
        final float totalX = touchData.getTotalX();
        final float totalY = touchData.getTotalY();
        // Rotations above 180 are folded to the value minus 360, so 350 becomes -10.
        final float totalRotate = touchData.currentRotation > 180 ?
                (touchData.currentRotation - 360) : touchData.currentRotation;
        // The scale is stored as its distance from 1, so that multiplying by the spring fraction
        // brings it back to 1.
        final float totalScale = touchData.currentScale - 1.0f;
        animating = true;
        SpringAnimator.createWithTension(40.0f, new SpringAnimator.SpringStateListener() {
            @Override
            public void onActivate() {
            }

            @Override
            public void onUpdate(float value) {
                // The fraction is inverted so that 0 applies the full offset and 1 applies none.
                // For example, totalX 200 at value 0.25 gives a translation of 150, and a scale of
                // 2 at value 0.5 gives 1.5.
                value = 1.0f - value;
                applyTransform(totalX * value,
                        totalY * value,
                        totalRotate * value,
                        1.0f + totalScale * value);
                // The knob is a separate view, so it must be moved on every frame to follow the
                // transformed corner.
                layoutKnob();
            }

            @Override
            public void onRest() {
                animating = false;
                resetHandler();
            }
        }).start();
    }

    @Override
    public Point getTargetCenterParentCoordinate() {
        // Built from the laid-out position plus the current translation, so it follows a gesture
        // in progress, unlike getBoundCenterExcludingTranslation.
        float left = getLeft() + boundsRect.left + getTranslationX();
        float top = getTop() + boundsRect.top + getTranslationY();
        RectF rectF = new RectF(left, top, left + boundsRect.width(), top + boundsRect.height());
        return new Point(rectF.centerX(), rectF.centerY());
    }

    /**
     * The centre comes from the layout margins alone, so gesture translation is left out; it
     * returns an empty Point when the layout params are not RelativeLayout params.
     */
    public Point getBoundCenterExcludingTranslation() {
        RectF rectF = getBoundingRectParentCoordinate();
        if (rectF == null)
            return new Point();
        return new Point(rectF.centerX(), rectF.centerY());
    }

    /**
     * Find out current handler is too big (larger than the longest side of the screen)
     *
     * @return true if handler's size is greater than screen size, otherwise false
     */
    public final boolean isLargerThanScreen() {
        // The view size is multiplied by the gesture scale. For example, 800 px at scale 2 is
        // 1600, which is not larger than a 1920 px screen.
        float biggestSize = Math.max(getWidth(), getHeight()) * touchData.currentScale;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int pointOfTheFour = Math.max(metrics.widthPixels, metrics.heightPixels);
        return biggestSize > pointOfTheFour;
    }

    /**
     * Find out if this view is big enough to be interacted via touch
     * (at least a twentieth of screen width)
     *
     * @return boolean indicate if view is big enough
     */
    public final boolean isBigEnough() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // For example, a 1080 px wide screen needs at least 54 px on the longest scaled side.
        float smallestSize = width * (1.0f / 20.0f);
        float biggestSize = Math.max(getWidth(), getHeight()) * touchData.currentScale;
        return biggestSize >= smallestSize;
    }

    public final boolean hitTest(float x, float y) {
        boolean result = false;
        if (getVisibility() == View.VISIBLE) {
            // x and y are in the container's coordinates, like the bounding rect
            RectF rectF = getBoundingRectParentCoordinate();
            Rect rect = new Rect();
            if (rectF != null) {
                rectF.round(rect);
                // The rotated-rect test uses the view's own rotation about the centre of the
                // unrotated layout rect.
                result = TouchUtils.isPointInRotatedRect(rect, x, y,
                        getRotation(), rectF.centerX(), rectF.centerY());
            }
        }
        return result;
    }

    public final boolean isOnKnob(float x, float y) {
        boolean result = false;
        if (getVisibility() == View.VISIBLE && knobView != null) {
            int[] location = new int[2];
            knobView.getLocationOnScreen(location);
            // The knob rect is in screen coordinates, so callers must pass screen-based x and y,
            // as hitTestType does.
            Rect rect = new Rect(location[0], location[1], location[0] + knobWidth, location[1]
                    + knobHeight);
            RectF boundingRect = getBoundingRectParentCoordinate();
            float longestDimension = Math.max(boundingRect.width(), boundingRect.height());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float shortestDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
            // Only handlers between 5% and 20% of the shorter screen side get the exact knob rect.
            // Smaller and larger ones get a rect widened by half the knob size on each side, for
            // example 40x40 growing to 80x80.
            if (longestDimension >= 0.05f * shortestDimension && longestDimension <= 0.2f * shortestDimension) {
                result = true;
            }
            if (result) {
                // Exact
                result = rect.contains((int) x, (int) y);
            } else {
                // Expand {@code rect}
                int extraWidth = (int) (rect.width() * 0.5f);
                int extraHeight = (int) (rect.height() * 0.5f);
                rect.inset(-extraWidth, -extraHeight);
                // One more chance
                result = rect.contains((int) x, (int) y);
            }
        }
        return result;
    }

    public final void setKnobHighlighted(boolean state) {
        knobView.setImageResource(state ? R.drawable.ic_handlerview_knob_highlight
                : R.drawable.ic_handlerview_knob_normal);
        knobView.invalidate();
    }

    /**
     * Get touch type on event (whether this event has hit this handler or knob or none of both)
     * Be aware of order of return that might effect touch check
     *
     * @param x Single touch point x on (relatively) current collage layer coordinate system (with
     *          respect to parent coordinate, which is collage view)
     * @param y Single touch point y on (relatively) current collage layer coordinate system (with
     *          respect to parent coordinate, which is collage view)
     * @return touch type: 2 if [x, y] hit the knob, 1 if it hit the item, otherwise 0
     */
    public final int hitTestType(float x, float y) {
        boolean isOnContainer = hitTest(x, y);
        // The knob is found by its place on screen: the container's coordinates go to the screen's
        int[] parentCoords = new int[2];
        if (container != null) container.getLocationOnScreen(parentCoords);
        // The knob is tested first, so a touch on the knob returns 2 even where it also lies over
        // the item.
        return isOnKnob(x + parentCoords[0], y + parentCoords[1]) ? 2 : (isOnContainer ? 1 : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (boundsRect != null) {
            if (currentEntry != null && currentEntry.bitmap != null) {
                // Drawn before the frame, so the frame border is painted over the bitmap edges.
                canvas.drawBitmap(currentEntry.bitmap, null, boundsRect, paint);
            }
            if (drawFrame && padding != null) {
                if (highlightMode != 0) {
                    canvas.drawRect(boundsRect, paint);
                }
                float scaleX = getScaleX();
                float scaleY = getScaleY();
                // Calculate correct corner location (Mapped from view coords)
                canvas.scale(1.0f / scaleX, 1.0f / scaleY);
                int left = (int) (boundsRect.left * scaleX - padding.left);
                int top = (int) (boundsRect.top * scaleY - padding.top);
                int right = (int) (boundsRect.right * scaleX + padding.right);
                int bottom = (int) (boundsRect.bottom * scaleY + padding.bottom);
                frameDrawable.setBounds(left, top, right, bottom);
                frameDrawable.draw(canvas);
                canvas.scale(scaleX, scaleY);
            }
        }
    }

    @Override
    public final void refresh() {
        applyTarget();
    }

    @Override
    public Bitmap getTargetBitmap() {
        return currentEntry != null ? currentEntry.bitmap : null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The decoded bitmap is recycled and cleared, so getTrashBitmap decodes it again if the
        // view is attached again.
        if (trashBitmap != null && !trashBitmap.isRecycled()) {
            trashBitmap.recycle();
            trashBitmap = null;
        }
    }

    public Bitmap getTrashBitmap() {
        if (trashBitmap == null) {
            trashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_trashview);
        }
        return trashBitmap;
    }

    public float getTargetRotation() {
        return target != null ? target.getTargetRotation() : 0.0f;
    }

    @Override
    public View getAnimTargetView() {
        return this;
    }

    /**
     * Centres the knob on the content's bottom-right corner. The corner is mapped through this
     * view's matrix (rotation, scale, translation) and then shifted by the layout margins into
     * container coordinates. boundsRect must be set first.
     */
    public final void layoutKnob() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) knobView.getLayoutParams();
        if (lp != null) {
            Matrix matrix = getMatrix();
            float points[] = new float[2];
            float newPoints[] = new float[2];
            // Map right-bottom corner
            points[0] = boundsRect.right;
            points[1] = boundsRect.bottom;
            matrix.mapPoints(newPoints, points);
            RectF mappedRect = getBoundingRectParentCoordinate();
            if (mappedRect != null) {
                newPoints[0] += mappedRect.left;
                newPoints[1] += mappedRect.top;
            }
            int width = knobWidth;
            int height = knobHeight;
            // The right and bottom margins are the negatives of the corner position.
            lp.setMargins(
                    (int) (newPoints[0] - width / 2.0f),
                    (int) (newPoints[1] - height / 2.0f),
                    (int) (-newPoints[0] - width / 2.0f),
                    (int) (-newPoints[1] - height / 2.0f));
            lp.width = width;
            lp.height = height;
            knobView.setLayoutParams(lp);
            knobView.bringToFront();
        }
    }

    private PointF getPivotPoint() {
        PointF pivotPoint = null;
        if (boundsRect != null) {
            pivotPoint = new PointF(boundsRect.centerX(), boundsRect.centerY());
        }
        return pivotPoint;
    }

    private RectF getBoundingRectParentCoordinate() {
        RectF result = null;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
            result = new RectF(rlp.leftMargin, rlp.topMargin, rlp.leftMargin + rlp.width,
                    rlp.topMargin + rlp.height);
        }
        return result;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public String getItemId() {
        return getTarget() != null ? getTarget().getItemId() : null;
    }

    public final boolean dispatchTransform(float x, float y, float scale, float rotation) {
        ItemHandler target = getTarget();
        boolean result = false;
        if (target != null) {
            // The gesture is forwarded to the target; the result only reports whether a target
            // existed.
            target.hitTest(x, y, scale, rotation);
            result = true;
        }
        return result;
    }

    public TransformState getTouchData() {
        return touchData;
    }

    public final void setHighlightMode(int highlightMode) {
        // Modes 1 and 2 pick the matched and unmatched colours; any other value falls back to mode
        // 0 and the default colour.
        switch (highlightMode) {
            case 1:
                paint.setColor(Config.matchedColor);
                this.highlightMode = 1;
                break;
            case 2:
                paint.setColor(Config.unmatchedColor);
                this.highlightMode = 2;
                break;
            case 0:
            default:
                // Default mode
                paint.setColor(defaultColor);
                this.highlightMode = 0;
                break;
        }
    }
}
