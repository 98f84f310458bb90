/*
 * Holds the Fuzel editor's decor controls: a trash target, a dash selector and a handler frame
 * whose knob is a separate child, and records the FuzelView when one is added. Touches reach
 * onTouchEvent, which updates the TouchGestureDetector's fields and state and calls its listener;
 * the detector and gesture controller exist only after setGestureInteractionCallback.
 * selectDecorViewAt ties the handler to a DecorItemView in the decor layer, and deselectDecor
 * undoes that. While an item is dragged, showTrash, handleTrashHover and hideTrash animate it into
 * and out of the trash. A weakly held InteractionListener is told when the trash is prepared and
 * when it is hidden.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.screens.components.FzDashSelectorView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.DebugFlags;
import unnamed.EditorHost;
import unnamed.FuzelGestureController;
import unnamed.GeometryUtils;
import unnamed.GestureCallback;
import unnamed.AnimationTarget;
import unnamed.ItemHandler;
import unnamed.LongPressTask;
import unnamed.Refreshable;
import unnamed.ScaleListener;
import unnamed.SpringAnimator;
import unnamed.TouchGestureDetector;

/*
 * Root container of the Fuzel editor. Holds the views used for decor
 * interaction and forwards touches to the gesture detector.
 */
public class FuzelContainer extends RelativeLayout implements Refreshable {
    // Host app
    public EditorHost fuzelApp;
    // Gesture controller, created in setGestureInteractionCallback
    public FuzelGestureController gestureController;
    /**
     * Null until setGestureInteractionCallback runs; while it is null, onTouchEvent returns false
     * and consumes nothing.
     */
    public TouchGestureDetector touchDetector;
    boolean isReady = false;
    // Holds the Fuzel View.
    public FuzelView fuzelView;
    // Dash Selector.
    public FzDashSelectorView dashSelectorView;
    // Handler Frame shown around the selected view in the Decor Layer.
    public HandlerView handlerView;
    public MoldView moldView;
    /**
     * Set by setInteractionObserver, which also passes it to gestureController.
     */
    ScaleListener interactionObserver;
    /**
     * Null until the first setFuzelPlaceHolderRect call, so the getter can return null.
     */
    private RectF fuzelPlaceHolderRect;
    // Index of current selected Decor
    public int selectedIndex;
    public Context context;
    public TrashTargetView trashView;
    public DraggableImageView draggableImageView;

    /**
     * Null until setInteractionListener is called, and get() returns null once the listener is
     * collected. Callers check both cases.
     */
    private WeakReference<InteractionListener> interactionListenerRef;

    /**
     * Read from DebugFlags once, when the class loads. It gates every Crashlytics debug message in
     * this class.
     */
    private static final boolean debugLogging;
    /**
     * The DecorItemView selected last. restoreSelectedView makes it VISIBLE and then clears it.
     */
    private View selectedDecorView;

    static {
        debugLogging = DebugFlags.enabled;
    }

    /**
     * This constructor and the two AttributeSet ones do not set a gesture callback, so
     * gestureController and touchDetector stay null until setGestureInteractionCallback is called.
     */
    public FuzelContainer(Context context) {
        super(context);
        initViews(context);
    }


    /**
     * context is assigned first because setGestureInteractionCallback builds the
     * TouchGestureDetector from it. initViews assigns the same value again.
     */
    public FuzelContainer(Context context, EditorHost fuzelApp,
                          GestureCallback gestureCallback) {
        super(context);
        this.context = context;
        this.fuzelApp = fuzelApp;
        setGestureInteractionCallback(gestureCallback);
        initViews(context);
    }

    public FuzelContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FuzelContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The right and bottom edges are the display's pixel size, not x or y plus a width. With an
     * origin of (100, 50) on a 1080x1920 display, the result is Rect(100, 50, 1080, 1920).
     */
    public final Rect getRectFromOrigin(int x, int y) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Rect(x, y, dm.widthPixels, dm.heightPixels);
    }

    public void setFuzelPlaceHolderRect(float left, float top, float right,
                                        float bottom) {
        // The rect is allocated once, on first use, and reused on each later call.
        if (fuzelPlaceHolderRect == null)
            fuzelPlaceHolderRect = new RectF();
        fuzelPlaceHolderRect.set(left, top, right, bottom);
    }

    public RectF getFuzelPlaceHolderRect() {
        return fuzelPlaceHolderRect;
    }

    public void setFuzelApp(EditorHost fuzelApp) {
        this.fuzelApp = fuzelApp;
    }

    /**
     * Children are added in order: trash, dash selector, handler and then knob, so later ones draw
     * above earlier ones. The handler starts GONE until a decor item is selected.
     */
    private void initViews(Context context) {
        this.context = context;

        // Add TrashView
        trashView = new TrashTargetView(context);
        addView(trashView);

        // Add DashSelector View
        dashSelectorView = new FzDashSelectorView(context);
        addView(dashSelectorView);

        // Add Handler Frame to Container
        handlerView = new HandlerView(context);
        handlerView.setVisibility(GONE);
        addView(handlerView);

        // add knob view to container separately
        addView(handlerView.knobView);
    }

    /**
     * Each call builds a new controller and detector, which drops any gesture in progress. It
     * reads this.context, so context must already be set.
     */
    public void setGestureInteractionCallback(GestureCallback interactionCallback) {
        gestureController = new FuzelGestureController(this);
        gestureController.gestureListener = interactionCallback;
        touchDetector = new TouchGestureDetector(context, gestureController);
    }

    @Override
    public void addView(View child) {
        // Only this one-argument overload records the FuzelView. Views added through other addView
        // overloads do not set fuzelView.
        if (child instanceof FuzelView)
            fuzelView = (FuzelView) child;
        super.addView(child);
    }

    public void setInteractionListener(InteractionListener interactionListener) {
        interactionListenerRef = new WeakReference<>(interactionListener);
    }

    public final void setTrashTarget(AnimationTarget target) {
        if (trashView != null)
            trashView.setTarget(target);
    }

    /**
     * x and y are compared with the trash view's on-screen bounds, so they must be screen
     * coordinates. Returns true while the point is inside. The absorb animation starts only on the
     * first call inside; while absorbing stays true, later calls inside do nothing more. A call
     * outside after absorbing stops the spring and restores the target. Returns false when the
     * trash is missing or not shown.
     */
    public final boolean handleTrashHover(double x, double y) {
        if (trashView == null || !trashView.isVisibleState()) {
            if (debugLogging)
                Crashlytics.log(Log.DEBUG, "FuzelContainer", "TrashView is null || not being shown");
            return false;
        }
        // check whether the point lies inside the trash view's bounds on screen
        int[] location = new int[2];
        trashView.getLocationOnScreen(location);
        // For example, a 200x200 trash view at screen position (400, 1700) contains the point
        // (450, 1750).
        trashView.targetInside = new RectF(location[0], location[1],
            location[0] + trashView.getWidth(), location[1] + trashView.getHeight())
            .contains((float) x, (float) y);
        if (trashView.targetInside) {
            if (!trashView.absorbing) {
                trashView.absorbing = true;
                trashView.setHighlighted(true);
                // A target must have been set with setTrashTarget before a point enters the trash,
                // because trashView.target is dereferenced without a check.
                View animTargetView = trashView.target.getAnimTargetView();
                // The view is disabled while absorbed and re-enabled by setVisibleState(true)
                // when the point leaves.
                animTargetView.setEnabled(false);
                RectF trashRect = trashView.getTrashRect_ParentCordinate();
                float scaleX = animTargetView.getScaleX();
                // The scale fits the view inside the trash rect on both axes. A 120x80 trash rect
                // and a 240x320 view give min(0.5, 0.25) = 0.25.
                float targetScale = Math.min(trashRect.width() / animTargetView.getWidth(),
                    trashRect.height() / animTargetView.getHeight());
                Point targetCenter = trashView.target.getTargetCenterParentCoordinate();
                float translationX = animTargetView.getTranslationX();
                float translationY = animTargetView.getTranslationY();
                // This offset from the target's center to the trash rect's center, in parent
                // coordinates, is passed to the spring listener.
                float offsetX = (float) (trashRect.centerX() - targetCenter.coordX);
                float offsetY = (float) (trashRect.centerY() - targetCenter.coordY);
                // remember the pivot so it can be restored when the target leaves the trash
                trashView.savedPivotX = animTargetView.getPivotX();
                trashView.savedPivotY = animTargetView.getPivotY();
                animTargetView.setPivotX(animTargetView.getWidth() / 2.0F);
                animTargetView.setPivotY(animTargetView.getHeight() / 2.0F);
                float rotation = animTargetView.getRotation();
                // targetMatrix is rebuilt: rotate and scale about the bitmap's center, then
                // translate so that center lands on the trash center or the replace center, chosen
                // by trashMode. A 100x60 bitmap with trash center (300, 900) gives dx = 250 and dy
                // = 870. With no bitmap, the matrix stays identity.
                trashView.targetMatrix.reset();
                Bitmap targetBitmap = trashView.target.getTargetBitmap();
                if (targetBitmap != null) {
                    float halfWidth = targetBitmap.getWidth() / 2.0F;
                    float halfHeight = targetBitmap.getHeight() / 2.0F;
                    float dx = (trashView.trashMode ? trashView.trashCenterX : trashView.replaceCenterX) - halfWidth;
                    float dy = (trashView.trashMode ? trashView.trashCenterY : trashView.replaceCenterY) - halfHeight;
                    trashView.targetMatrix.postRotate(rotation, halfWidth, halfHeight);
                    trashView.targetMatrix.postScale(targetScale, targetScale, halfWidth, halfHeight);
                    trashView.targetMatrix.postTranslate(dx, dy);
                }
                // The spring uses tension 40. DismissSpringListener gets the starting translation
                // and scale, the target scale and the offset. The animator is stored on trashView
                // so that leaving the trash can stop it.
                SpringAnimator animator = SpringAnimator.createWithTension(40.0F,
                    new DismissSpringListener(trashView, animTargetView, translationX, translationY,
                        scaleX, targetScale, offsetX, offsetY));
                animator.start();
                trashView.animator = animator;
            }
            return true;
        }
        // This branch runs only when the point has left after absorbing; if it never entered,
        // nothing changes and the method returns false.
        if (trashView.absorbing) {
            trashView.absorbing = false;
            trashView.setHighlighted(false);
            if (trashView.animator != null) {
                // Any exception while stopping the spring is ignored, so the animator is still
                // cleared and the pivot and scale below are still restored.
                try {
                    SpringAnimator animator = trashView.animator;
                    if (animator.running) {
                        animator.running = false;
                        if (animator.spring != null)
                            animator.spring.setAtRest();
                    }
                    trashView.targetHovered = false;
                } catch (Exception e) {
                }
                trashView.animator = null;
            }
            trashView.invalidate();
            View animTargetView = trashView.target.getAnimTargetView();
            // The pivot saved on entry is put back and the scale returns to 1 on both axes.
            animTargetView.setPivotX(trashView.savedPivotX);
            animTargetView.setPivotY(trashView.savedPivotY);
            animTargetView.setScaleX(1.0F);
            animTargetView.setScaleY(1.0F);
            trashView.target.setVisibleState(true);
        }
        return false;
    }

    /**
     * Maps the handler frame's four corners to screen space and returns true when that quad does
     * not intersect the decor layer's visible rect. Returns false when there is no handler or
     * decor layer. fuzelView must be non-null.
     */
    public final boolean isHandlerOffDecor() {
        if (handlerView == null)
            return false;
        // get Decor Layer Bounds
        DecorLayerView decor = fuzelView.getDecorLayerView();
        if (decor == null)
            return false;
        Rect decorBounds = new Rect();
        decor.getGlobalVisibleRect(decorBounds);
        // get handler Frame Corners
        // 0     1
        // 3     2
        int[] loc = {0, 0};
        handlerView.getLocationOnScreen(loc);
        // get x0,y0 from the location array
        int x0 = loc[0];
        int y0 = loc[1];
        // getMatrix holds the view's own transform (rotation, scale, translation) about its layout
        // position. absInverse is filled by invert, but only absMatrix is used below.
        Matrix absMatrix = handlerView.getMatrix();
        Matrix absInverse = new Matrix(absMatrix);
        absMatrix.invert(absInverse);
        float[] vals = new float[]{0, 0};
        absMatrix.mapPoints(vals);
        // Mapping the local origin shows where the transformed top-left corner sits in the view's
        // own frame. Its difference from the screen location gives the offset for the other
        // corners. With loc (500, 300) and a mapped origin of (20, 10), the offset is (480, 290),
        // and a corner that maps to (220, 40) lands at (700, 330).
        float xOffset = x0 - vals[0];
        float yOffset = y0 - vals[1];
        // x0 and y0 are used as is
        vals[0] = x0;
        vals[1] = y0;
        float[] x1 = new float[]{handlerView.getWidth(), 0};
        absMatrix.mapPoints(x1);
        x1[0] += xOffset;
        x1[1] += yOffset;
        float[] x3 = new float[]{0, handlerView.getHeight()};
        absMatrix.mapPoints(x3);
        x3[0] += xOffset;
        x3[1] += yOffset;
        float[] x2 = new float[]{handlerView.getWidth(), handlerView.getHeight()};
        absMatrix.mapPoints(x2);
        x2[0] += xOffset;
        x2[1] += yOffset;
        // The corners are passed in frame order 0, 1, 2, 3, and the decor bounds are converted to
        // a RectF. The method returns the negation of the intersection test.
        boolean result = !GeometryUtils.intersectsRect(new Point(vals[0], vals[1]),
            new Point(x1[0], x1[1]), new Point(x2[0], x2[1]), new Point(x3[0], x3[1]),
            new RectF(decorBounds.left, decorBounds.top, decorBounds.right, decorBounds.bottom));
        return result;
    }

    /**
     * The listener is notified first and the trash flags are reset before the parent check. When
     * the trash has no parent, that work is already done and the method returns false. Passing
     * trashMode false calls setTrashForDecor(true).
     */
    public final boolean showTrash(boolean trashMode) {
        if (trashView == null)
            return false;
        InteractionListener interactionListener = null;
        if (interactionListenerRef != null)
            interactionListener = interactionListenerRef.get();
        if (interactionListener != null)
            interactionListener.onTrashPrepared();
        trashView.setTrashForDecor(trashMode ? false : true);
        trashView.showText = true;
        trashView.targetInside = false;
        trashView.absorbing = false;
        trashView.scale = 1f;
        ViewGroup parent = (ViewGroup) trashView.getParent();
        if (parent == null)
            return false;
        int w = parent.getWidth();
        int h = parent.getHeight();
        // The layout params' width and height serve as the trash size, not the measured size. For
        // a 1080x1920 parent and 200x160 params, the trash is shown at (440, 1760), centered at
        // the bottom.
        LayoutParams params = (LayoutParams) trashView.getLayoutParams();
        trashView.showAt((w - params.width) / 2f, h - params.height);
        trashView.bringToFront();
        trashView.showText = true;
        trashView.alpha = 255;
        trashView.invalidate();
        return true;
    }

    /**
     * trashView is dereferenced without a null check. listener may be null, as removeSelectedDecor
     * passes. onDecorSelectionChanged fires before the hide animation starts.
     */
    public final void hideTrash(BaseFloatingView.Listener listener) {
        InteractionListener interactionListener = null;
        if (interactionListenerRef != null)
            interactionListener = interactionListenerRef.get();
        if (interactionListener != null)
            interactionListener.onDecorSelectionChanged();
        trashView.animateHide(listener);
    }

    /*
    * This method configures and attaches a HandlerView
    * to a currently selected DecorItemView. This container holds a reference
    * to the instantiated HandlerView.
    * @index - Index of the DecorItemView
    * @moldActive - whether the knob view is shown
     */
    public final HandlerView selectDecorViewAt(int index, boolean moldActive) {
        // Returns null, with no other change, when there is no FuzelView or decor layer.
        if (fuzelView == null || fuzelView.decorLayerView == null)
            return null;

        // First reset the previously selected view
        restoreSelectedView();

        if (debugLogging)
            Crashlytics.log(
                Log.DEBUG, "IS", String.format("selectDecorViewAtIndex: %d", index));
        // getChildAt returns null for an index out of range, which leads to the null return below.
        // The cast requires every decor layer child to be a DecorItemView.
        DecorItemView decorItemView = (DecorItemView) fuzelView.decorLayerView.getChildAt(index);
        if (decorItemView == null) {
            if (debugLogging)
                Crashlytics.log(Log.WARN, "IS", "decorItemView is null");
            return null;
        }
        // if the Handler is missing, instance a new one
        if (handlerView == null) {
            if (debugLogging)
                Crashlytics.log(Log.DEBUG, "IS", "HandlerView is null, need to instance one");
            handlerView = new HandlerView(context);
        }

        // configure the handler to selected Decor View
        try {
            // The selection fields are written before the handler is configured, so they keep the
            // new values even if a later step throws.
            selectedIndex = index;
            selectedDecorView = decorItemView;
            HandlerView handler = handlerView;
            if (this == null || decorItemView == null)
                throw new Exception("Parent and target can not be null");
            // The old target's callback is detached so that only the current target reports to the
            // handler.
            if (handler.target != null)
                handler.target.setHandlerCallback(null);
            handler.container = this;
            handler.target = decorItemView;
            handler.target.setHandlerCallback(handler);
            // Turning clipping off lets children draw outside their own bounds, which the frame
            // and knob need around a transformed item.
            handler.container.setClipChildren(false);
            // moldActive only controls whether the knob is visible and the frame is drawn. The
            // handler itself is always made VISIBLE.
            handler.knobView.setVisibility(moldActive ? VISIBLE : INVISIBLE);
            handler.drawFrame = moldActive;
            handler.setVisibility(VISIBLE);
            // The target's state is reset before applyTarget fits the handler to it.
            handler.target.resetState();
            handler.applyTarget();
            handlerView.setInteractionCallback(this);
            if (debugLogging)
                Crashlytics.log(Log.DEBUG, "IS", "HandlerView attached successfully");
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a partly configured handlerView can still
            // be returned.
            e.printStackTrace();
        }
        return handlerView;
    }

    private void restoreSelectedView() {
        if (selectedDecorView != null) {
            selectedDecorView.setVisibility(VISIBLE);
        }
        selectedDecorView = null;
    }

    /**
     * Reverses selectDecorViewAt: turns clipping back on, detaches the callback, clears the target
     * and hides the frame and knob. With nothing selected, it only runs restoreSelectedView.
     */
    public final void deselectDecor() {
        if (handlerView != null) {
            HandlerView handler = handlerView;
            if (handler.container != null)
                handler.container.setClipChildren(true);
            if (handler.target != null)
                handler.target.setHandlerCallback(null);
            handler.target = null;
            handler.knobView.setVisibility(GONE);
            handler.setVisibility(GONE);
        }
        restoreSelectedView();
    }


    @Override
    public boolean onTouchEvent(MotionEvent e1) {
        TouchGestureDetector gestureDetector = touchDetector;
        if (gestureDetector == null)
            return false;
        if (!gestureDetector.listener.canHandle())
            return false;
        boolean ret;
        switch (e1.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The down event is copied with obtain, because the framework reuses MotionEvent
                // objects. Any earlier executor is shut down before a new one schedules
                // LongPressTask after longPressTimeout milliseconds. Returning true keeps later
                // events of this gesture coming here.
                gestureDetector.firstPointerIndex = e1.findPointerIndex(e1.getPointerId(0));
                gestureDetector.downPoint = new PointF(e1.getX(gestureDetector.firstPointerIndex),
                    e1.getY(gestureDetector.firstPointerIndex));
                gestureDetector.downEvent = MotionEvent.obtain(e1);
                if (gestureDetector.executor != null)
                    gestureDetector.executor.shutdownNow();
                gestureDetector.executor = Executors.newSingleThreadScheduledExecutor();
                gestureDetector.longPressFuture = gestureDetector.executor.schedule(
                    new LongPressTask(gestureDetector, e1), gestureDetector.longPressTimeout,
                    TimeUnit.MILLISECONDS);
                ret = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // In state 0, a second finger cancels the pending long press and calls onFling
                // with the stored down event. In any other state, the method just returns true.
                gestureDetector.secondPointerIndex = e1.findPointerIndex(e1.getPointerId(1));
                gestureDetector.lastPoint = new PointF(e1.getX(gestureDetector.secondPointerIndex),
                    e1.getY(gestureDetector.secondPointerIndex));
                if (gestureDetector.state == 0) {
                    gestureDetector.cancelPending();
                    if (gestureDetector.listener != null) {
                        ret = gestureDetector.listener.onFling(gestureDetector.downEvent, e1);
                        break;
                    }
                }
                ret = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                ret = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The state chooses the callback: 0 or 2 calls onDoubleTap, 1 calls onLongPress, 3
                // calls onDown, and any other state returns false. With no listener, the result is
                // false. The detector is reset in every case.
                switch (gestureDetector.state) {
                    case 0:
                    case 2:
                        ret = gestureDetector.listener != null && gestureDetector.listener.onDoubleTap(e1);
                        break;
                    case 1:
                        ret = gestureDetector.listener != null && gestureDetector.listener.onLongPress(e1);
                        break;
                    case 3:
                        ret = gestureDetector.listener != null && gestureDetector.listener.onDown(e1);
                        break;
                    default:
                        ret = false;
                        break;
                }
                gestureDetector.reset();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x1 = e1.getX(gestureDetector.firstPointerIndex);
                float y1 = e1.getY(gestureDetector.firstPointerIndex);
                // With a single pointer, the second coordinates and deltas are NaN. secondMoved
                // also requires a second pointer, so it stays false.
                boolean hasSecondIndex = e1.getPointerCount() >= 2;
                float secondX, secondY;
                if (hasSecondIndex) {
                    secondX = e1.getX(gestureDetector.secondPointerIndex);
                    secondY = e1.getY(gestureDetector.secondPointerIndex);
                } else {
                    secondX = secondY = Float.NaN;
                }
                float dX = gestureDetector.downPoint == null ? 0 : Math.abs(x1 - gestureDetector.downPoint.x);
                float dY = gestureDetector.downPoint == null ? 0 : Math.abs(y1 - gestureDetector.downPoint.y);
                float dX2, dY2;
                if (hasSecondIndex) {
                    dX2 = gestureDetector.lastPoint == null ? 0 : Math.abs(secondX - gestureDetector.lastPoint.x);
                    dY2 = gestureDetector.lastPoint == null ? 0 : Math.abs(secondY - gestureDetector.lastPoint.y);
                } else {
                    dX2 = dY2 = Float.NaN;
                }
                // Squared distances are compared with touchSlopSquared, which avoids a square
                // root. dX 6 and dY 8 give 100, which passes a slop squared of 64.
                boolean moved = dX * dX + dY * dY > gestureDetector.touchSlopSquared;
                boolean secondMoved = hasSecondIndex && dX2 * dX2 + dY2 * dY2 > gestureDetector.touchSlopSquared;

                // Below the slop in state 0, the stored points are not updated, so the distance
                // keeps building up from the down point.
                if (!moved && !secondMoved && gestureDetector.state == 0) {
                    // ignore less than minimum movement
                    ret = false;
                    break;
                }

                // The first move past the slop in state 0 switches to state 3, cancels pending
                // work and calls onFling. Later moves call onScroll in state 1 and onSingleTap in
                // state 3.
                if (gestureDetector.state == 0) {
                    gestureDetector.state = 3;
                    gestureDetector.cancelPending(); // stop trying to generate gesture events
                    ret = gestureDetector.listener != null
                        && gestureDetector.listener.onFling(gestureDetector.downEvent, e1);
                } else if (gestureDetector.state == 1) {
                    ret = gestureDetector.listener != null && gestureDetector.listener.onScroll(e1);
                } else if (gestureDetector.state == 3 && gestureDetector.listener != null) {
                    ret = gestureDetector.listener.onSingleTap(e1);
                } else {
                    ret = false;
                }
                // store values for all pointers
                if (gestureDetector.downPoint != null)
                    gestureDetector.downPoint.set(x1, y1);
                if (gestureDetector.lastPoint != null)
                    gestureDetector.lastPoint.set(secondX, secondY);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // These reads discard their results and do not change any state.
                e1.getX(gestureDetector.firstPointerIndex);
                e1.getY(gestureDetector.firstPointerIndex);
                if (e1.getPointerCount() >= 2) {
                    e1.getX(gestureDetector.secondPointerIndex);
                    e1.getY(gestureDetector.secondPointerIndex);
                }
                // On cancel, state 1 calls onLongPress and state 3 calls onDown; all other states
                // return false. The detector is then reset.
                if (gestureDetector.state == 1) {
                    ret = gestureDetector.listener != null && gestureDetector.listener.onLongPress(e1);
                } else if (gestureDetector.state == 3 && gestureDetector.listener != null) {
                    ret = gestureDetector.listener.onDown(e1);
                } else {
                    ret = false;
                }
                gestureDetector.reset();
                break;
            }
            default:
                ret = false;
                break;
        }
        return ret;
    }

    public final boolean isAppReady() {
        // Both a host and an open effects tool are required.
        return fuzelApp != null && fuzelApp.isEffectsToolOpen();
    }

    public final void removeSelectedDecor() {
        // find the view and delete it
        ItemHandler target = handlerView.getTarget();
        if (target == null || !(target instanceof DecorItemView))
            return;
        DecorItemView itemView = (DecorItemView) target;
        hideTrash(null);
        deselectDecor();
        // then remove the decor from Decor Layer
        fuzelView.removeDecorItem(itemView);
    }

    public HandlerView getHandlerView() {
        return handlerView;
    }

    public String getCurrentSelectedDecorId() {
        // Returns an id only while the handler is visible and targets a DecorItemView; otherwise
        // it returns null.
        if (handlerView != null && handlerView.getVisibility() == VISIBLE) {
            ItemHandler target = handlerView.getTarget();
            if (target != null && target instanceof DecorItemView) {
                return target.getItemId();
            }
        }
        return null;
    }

    public float getCurrentFuzelScale() {
        // Defaults to 1 when no FuzelView has been added.
        return fuzelView != null ? fuzelView.scale : 1f;
    }

    public FuzelView getFuzelView() {
        return fuzelView;
    }

    // set fuzel interaction observer
    public void setInteractionObserver(ScaleListener interactionObserver) {
        this.interactionObserver = interactionObserver;
        // gestureController is dereferenced, so setGestureInteractionCallback must run before
        // this.
        gestureController.observer = this.interactionObserver;
    }

    public ScaleListener getInteractionObserver() {
        return interactionObserver;
    }

    @Override
    public final void refresh() {
        // fuzelView must be non-null. Only the decor layer is invalidated.
        DecorLayerView decorLayerView = fuzelView.getDecorLayerView();
        if (decorLayerView != null)
            decorLayerView.invalidate();
    }

    /**
     * showTrash calls onTrashPrepared before the trash is positioned, and hideTrash calls
     * onDecorSelectionChanged. The container holds the listener only weakly, so the caller must
     * keep a strong reference or the callbacks stop.
     */
    public interface InteractionListener {
        void onTrashPrepared();

        void onDecorSelectionChanged();
    }
}
