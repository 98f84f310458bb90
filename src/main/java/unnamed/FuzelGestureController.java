/*
 * Turns touch callbacks into collage editing: moving, pinching and rotating decor items through
 * their handler, panning and zooming a photo inside its grid cell, and long-press dragging of
 * photos onto other cells or a trash target. onFling opens a gesture by hit-testing the handler,
 * then the decor layer, then the grid, and records the result in touchState and gestureType.
 * onSingleTap applies each movement to the chosen TransformState, and onDown commits the result or
 * animates it back before returning to idle. A separate long-press track keyed on touchPhase
 * starts when onUp posts handleLongPress, moves in onScroll and ends in onLongPress.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.ui.BaseFloatingView;
import com.zalsavel.fuzel.ui.DecorLayerView;
import com.zalsavel.fuzel.ui.DraggableImageView;
import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.OpenPhotoPickerRunnable;
import com.zalsavel.fuzel.ui.HandlerView;
import com.zalsavel.fuzel.ui.MoldView;
import com.zalsavel.fuzel.ui.MoldTransitionUpdateListener;
import com.zalsavel.fuzel.ui.MoldTransitionEndListener;
import com.zalsavel.fuzel.ui.StyledLabelView;

/**
 * Gesture logic controller separated from FuzelContainer.
 */
public class FuzelGestureController implements GestureListener {
    private static final String logTag = FuzelGestureController.class.getSimpleName();

    // value used for "nothing hit" by the decor layer and for a fresh touch state
    private static final int NO_SELECTION = -2147483646;

    // touch states
    private static final int TOUCH_IDLE = 0;
    /**
     * TOUCH_HANDLER and TOUCH_MOLD are the only non-idle values onFling assigns; onSingleTap and
     * onDown switch on them to choose the handler path or the grid-cell path.
     */
    private static final int TOUCH_HANDLER = 1;
    private static final int TOUCH_MOLD = 3;

    // handler gesture types
    private static final int GESTURE_NONE = 257;
    /**
     * Sub-mode of TOUCH_HANDLER, chosen once in onFling: drag follows one finger, pinch tracks two
     * pointers, and rotate turns and scales around the handler's centre from the knob. onDown sets
     * it back to GESTURE_NONE after committing.
     */
    private static final int GESTURE_DRAG = 258;
    private static final int GESTURE_PINCH = 259;
    private static final int GESTURE_ROTATE = 260;

    // long-press phases
    static final int PHASE_IDLE = 0;
    /**
     * Set by handleLongPress: LONG_PRESS_ONLY when a photo cell was pressed, HANDLER_EDIT_ONLY
     * when a decor item or its handler was pressed. onScroll and onLongPress act on these phases,
     * and onLongPress and finishLongPress return the phase to idle.
     */
    static final int PHASE_LONG_PRESS_ONLY = 1;
    static final int PHASE_HANDLER_EDIT_ONLY = 2;

    //   callbacks
    public GestureCallback gestureListener;

    /**
     * Set true whenever this controller claims a gesture, and back to false when the gesture ends
     * or is rejected.
     */
    private boolean consumed = false;

    /**
     * Says which view the current gesture drives. onFling refuses to start a new gesture unless
     * this is idle, and onDown puts it back to TOUCH_IDLE at the end of every gesture.
     */
    private int touchState = TOUCH_IDLE;

    private int gestureType = GESTURE_NONE;

    /**
     * Package-private; written by handleLongPress, onLongPress and finishLongPress, and read by
     * onScroll and onLongPress.
     */
    int touchPhase = PHASE_IDLE;

    /**
     * Only one instance exists per controller, so a later double tap overwrites its container and
     * targetMold fields before any pending message fires.
     */
    private DelayedActionHandler messageHandler = new DelayedActionHandler();

    // container
    FuzelContainer container;

    /**
     * Read from the container once, at construction. It is notified through onScaleUpdate on each
     * drag and pinch step, and through onScaleBegin on each rotate step.
     */
    public ScaleListener observer;

    /**
     * Bound to the main looper. onUp posts long-press handling through it, so handleLongPress runs
     * on the UI thread after the current callback returns.
     */
    Handler mainHandler;

    //------------------------------------------------------------------------------

    // ctors

    public FuzelGestureController(FuzelContainer container) {
        // Keeps the interaction observer the container returns at this point; later changes on the
        // container are not picked up.
        this.container = container;
        this.observer = container.getInteractionObserver();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    //------------------------------------------------------------------------------

    // long-press helpers

    // starts dragging the handler of a decor item selected by a long press
    private void startHandlerDrag(MotionEvent event) {
        // Re-anchors the handler's TransformState at the touch point so that later onScroll deltas
        // start from zero. This method and onScroll both map the screen point into
        // handler.container with scale 1.0, so pointA and the later pointA1 share one frame.
        // baseRotation keeps the handler's present angle, while scale and rotation start neutral.
        HandlerView handler = container.getHandlerView();
        if (handler != null) {
            Point p = TouchUtils.screenToViewPoint(handler.container, event.getRawX(), event.getRawY(), 1.0F);
            TransformState transform = handler.touchData;
            // onScroll checks locked before applying any move in PHASE_HANDLER_EDIT_ONLY.
            transform.locked = true;
            transform.pointA = new Point(p.coordX, p.coordY);
            transform.pointA1 = new Point();
            transform.currentScale = 1.0F;
            transform.currentRotation = 0.0F;
            transform.baseRotation = handler.getRotation();
            transform.currentX = 0.0F;
            transform.currentY = 0.0F;
            // The knob and frame are hidden and the trash target is shown for the whole drag;
            // onLongPress makes them visible again when it commits or animates back.
            handler.knobView.setVisibility(View.INVISIBLE);
            handler.drawFrame = false;
            setFloatingEnabled(true);
        }
    }

    /**
     * Final step of a long-press drop that ends in a picker result or a rollback animation: it
     * recycles the fuzel view, then clears touchPhase. It runs from callbacks, so onLongPress may
     * already have set the phase to idle.
     */
    private void finishLongPress() {
        if (container != null && container.fuzelView != null) {
            container.fuzelView.recycle();
        }
        touchPhase = PHASE_IDLE;
    }

    /**
     * Decides what a long press grabs; it runs on the main thread after onUp posts it. In ready
     * mode it only clears the phase. Otherwise it checks, in order, the handler knob, the handler
     * body or a decor item, and finally a photo cell. A knob press is left unclaimed. Every other
     * branch sets consumed and calls onGestureBegin, even when the empty-area test finds no usable
     * cell.
     */
    private void handleLongPress(final MotionEvent event) {
        if (container.isAppReady()) {
            touchPhase = PHASE_IDLE;
        } else if (container.isEnabled()) {
            HandlerView handler = container.getHandlerView();
            FuzelView fuzelView = container.fuzelView;
            final DecorLayerView layer = fuzelView.decorLayerView;
            GridView grid = fuzelView.gridView;
            float scale = container.getCurrentFuzelScale();
            final float rawX = event.getRawX();
            final float rawY = event.getRawY();
            // The layer and container points use the current fuzel scale, while the knob test
            // below takes raw screen coordinates directly.
            Point pLayer = TouchUtils.screenToViewPoint(layer, rawX, rawY, scale);
            Point pContainer = TouchUtils.screenToViewPoint(container, rawX, rawY, scale);
            boolean onKnob = handler != null && handler.isOnKnob(rawX, rawY);
            boolean onHandler = handler != null && handler.hitTest((float) pContainer.coordX, (float) pContainer.coordY);
            final int tappedIndex = layer.hitTestIndex((float) pLayer.coordX, (float) pLayer.coordY);
            // Reset before branching, so a knob press or an unusable cell leaves the phase idle.
            touchPhase = PHASE_IDLE;
            if (onKnob) {
                consumed = false;
            } else {
                if (!onHandler && tappedIndex == NO_SELECTION) {
                    if (container != null) {
                        final float gridScale = container.getCurrentFuzelScale();
                        Point pGrid = TouchUtils.screenToViewPoint(grid, rawX, rawY, gridScale);
                        final MoldView mold = grid.findMoldAt((int) pGrid.coordX, (int) pGrid.coordY);
                        // Only a cell that holds a photo and is not dirty (mid-transition) can be
                        // picked up; empty or animating cells leave the phase idle.
                        if (mold != null && !mold.isPhotoEmpty() && !mold.dirty) {
                            // Shown through container.post, so it runs after the current callback.
                            // showTrash(true) is used here, while setFloatingEnabled passes false.
                            container.post(new Runnable() {
                                @Override
                                public final void run() {
                                    container.showTrash(true);
                                }
                            });
                            grid.setInteractingMold(mold);
                            grid.setSelectedIndex(grid.indexOfChild(mold));
                            // The touch point in the cell's own coordinates, used below as the
                            // pivot of the press animation.
                            Point pMold = TouchUtils.screenToViewPoint(mold, rawX, rawY, gridScale);
                            touchPhase = PHASE_LONG_PRESS_ONLY;

                            // once the long press completes, a draggable copy of the photo is shown
                            EndCallback onLongPressed = new EndCallback() {
                                @Override
                                public final void onEnd() {
                                    // Runs when the cell's press animation delivers its
                                    // endCallback. It sizes the copy so the longer side equals the
                                    // mold_dragging_imageview_size dimension and the aspect ratio
                                    // is kept. With a 200-pixel limit, a 400x200 bitmap (ratio 2)
                                    // gives height 100 and width 200. A 200x400 bitmap (ratio 0.5)
                                    // first gives height 400, which exceeds the limit, so width
                                    // becomes 100 and height 200.
                                    Point targetPoint = TouchUtils.screenToViewPoint(container, rawX, rawY, gridScale);
                                    FuzelContainer fuzelApp = container;
                                    MoldView pressedMold = mold;
                                    Bitmap bitmap = pressedMold.getBitmap();
                                    float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                                    int maxSize = (int) fuzelApp.context.getResources().getDimension(R.dimen.mold_dragging_imageview_size);
                                    int maxDraggingHeight = (int) (maxSize / imageRatio);
                                    int maxDraggingWidth;
                                    if (maxDraggingHeight > maxSize) {
                                        maxDraggingWidth = (int) (maxSize * imageRatio);
                                        maxDraggingHeight = maxSize;
                                    } else {
                                        maxDraggingWidth = maxSize;
                                    }
                                    // targetPoint is the original press position in container
                                    // coordinates; onScroll later moves the copy from there by
                                    // translation.
                                    fuzelApp.draggableImageView = new DraggableImageView(fuzelApp.context, pressedMold.getBitmap(),
                                            maxDraggingWidth, maxDraggingHeight, targetPoint);
                                    fuzelApp.draggableImageView.setBackgroundResource(R.drawable.bg_mold_longpress);
                                    fuzelApp.addView(fuzelApp.draggableImageView);
                                    fuzelApp.draggableImageView.bringToFront();
                                    container.fuzelView.decorLayerView.clearSelection(); // disallow activating transform handler for long-pressed location
                                }
                            };
                            // These fields arm the cell's press animation: the pivot is at the
                            // finger, the start time is now, endNotified is cleared so endCallback
                            // can be delivered, and rotating is true. The rollback in onLongPress
                            // re-arms the same fields with rotating false.
                            mold.pivotX = (float) pMold.coordX;
                            mold.pivotY = (float) pMold.coordY;
                            mold.endCallback = onLongPressed;
                            mold.endNotified = false;
                            mold.animStartTime = System.currentTimeMillis();
                            mold.rotating = true;
                            mold.mode = EditMode.LONG_PRESSED;
                            mold.requestRender(MoldRenderer.DrawMode.ANIM);
                        }
                    }
                } else {
                    // Reached when the press hit the handler or a decor item. Only a decor hit
                    // sets up a drag here; a press on the handler body with no decor item under it
                    // sets the phase but leaves touchData as it was.
                    touchPhase = PHASE_HANDLER_EDIT_ONLY;
                    if (tappedIndex != NO_SELECTION) {
                        // Both the selection and the drag are deferred. The drag waits for
                        // whenSized on the handler of the new selection, and startHandlerDrag then
                        // reads the raw coordinates of the original event.
                        layer.post(new Runnable() {
                            @Override
                            public final void run() {
                                layer.selectItem(tappedIndex, false);
                                // start dragging once the handler of the new selection is laid out
                                ViewUtils.whenSized(container.getHandlerView(), new ViewUtils.OnSizeListener() {
                                    @Override
                                    public final void onSize(int width, int height) {
                                        startHandlerDrag(event);
                                    }
                                });
                            }
                        });
                    }
                }
                consumed = true;
                if (gestureListener != null) {
                    gestureListener.onGestureBegin();
                }
            }
        }
    }

    //------------------------------------------------------------------------------

    // gestures logic

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2) {
        // Opens a gesture from its first event e1, with e2 supplying the current pointer
        // positions. It runs only when the container is enabled, isAppReady is false and no
        // gesture is active. Because the handler is tested before the decor layer, a decor item
        // under a visible handler is driven through the handler. Each claimed branch sets
        // touchState, marks consumed, calls onGestureBegin and returns true; a miss on all three
        // returns false.
        boolean handled;
        if (container != null && !container.isAppReady()) {
            if (!container.isEnabled()) {
                handled = false;
            } else if (touchState != TOUCH_IDLE) {
                // a gesture is already running
                consumed = false;
                handled = false;
            } else {
                float rawX = e1.getRawX();
                float rawY = e1.getRawY();
                float scale = container.getCurrentFuzelScale();

                // test sequence: handler, decor layer, grid
                DecorLayerView layer = container.fuzelView.decorLayerView;
                HandlerView handler = container.getHandlerView();
                GridView grid = container.fuzelView.gridView;
                if (layer != null && grid != null) {
                    Point pHandler = TouchUtils.screenToViewPoint(container, rawX, rawY, scale);
                    Point pLayer = TouchUtils.screenToViewPoint(layer, rawX, rawY, scale);
                    Point pGrid = TouchUtils.screenToViewPoint(grid, rawX, rawY, scale);
                    // handlerType 0 means the point missed the handler; a null handler is treated
                    // the same way.
                    int handlerType;
                    if (handler == null) {
                        handlerType = 0;
                    } else {
                        handlerType = handler.hitTestType((float) pHandler.coordX, (float) pHandler.coordY);
                    }
                    boolean isHandlerTap = handler != null && handler.getVisibility() == View.VISIBLE && handlerType != 0;
                    // Type 2 highlights the knob at once, before the branch below decides which
                    // gesture this is.
                    if (handler != null && handler.getVisibility() == View.VISIBLE && handlerType == 2) {
                        handler.setKnobHighlighted(true);
                    }
                    int layerIndex = layer.hitTestIndex((float) pLayer.coordX, (float) pLayer.coordY);
                    boolean isLayerTap = layerIndex != NO_SELECTION;
                    boolean isGridTap = grid.findMoldAt((int) pGrid.coordX, (int) pGrid.coordY) != null;

                    if (isHandlerTap) {
                        if (handler.getTarget() != null) {
                            ((View) handler.getTarget()).setVisibility(View.GONE); // hide the target
                        }
                        touchState = TOUCH_HANDLER;
                        if (container != null) {
                            HandlerView view = container.getHandlerView();
                            // An animating handler gets no sub-gesture, but the touch is still
                            // claimed further down.
                            if (view != null && view.getVisibility() == View.VISIBLE && !view.animating) {
                                float screenX = e1.getRawX();
                                float screenY = e1.getRawY();
                                float screenScale = container.getCurrentFuzelScale();
                                Point p = TouchUtils.screenToViewPoint(view.container, screenX, screenY, screenScale);
                                // shouldPinch is a body hit in container coordinates, while the
                                // knob test uses raw screen coordinates. The knob takes priority
                                // over the body, and a body hit becomes a pinch only when e2
                                // carries exactly two pointers.
                                boolean shouldPinch = view.hitTest((float) p.coordX, (float) p.coordY);
                                boolean shouldPinchOnKnob = shouldPinch && e2.getPointerCount() == 2;
                                boolean shouldScaleOnKnob = view.isOnKnob(screenX, screenY);
                                if (shouldScaleOnKnob) {
                                    view.setKnobHighlighted(true);
                                }
                                if (shouldScaleOnKnob) {
                                    // single-point rotation triggered by handler resize knob
                                    gestureType = GESTURE_ROTATE;
                                    // Rotate anchors on the handler's centre, without translation,
                                    // and on the current finger. onSingleTap compares later finger
                                    // positions with this anchor to get both the angle and the
                                    // scale.
                                    Point p2 = TouchUtils.screenToViewPoint(view.container, e2.getRawX(), e2.getRawY(),
                                            screenScale);
                                    view.touchData.setPoints(view.getBoundCenterExcludingTranslation(),
                                            new Point(p2.coordX, p2.coordY), null, view.getRotation());
                                    view.touchData.locked = true;
                                } else if (shouldPinchOnKnob) {
                                    gestureType = GESTURE_PINCH;
                                    TransformState transform = view.touchData;
                                    // transform.mode and transform.index store the pointer indices
                                    // of the first two pointer ids; the pinch step in onSingleTap
                                    // recomputes them on every move.
                                    transform.mode = e2.findPointerIndex(e2.getPointerId(0));
                                    transform.index = e2.findPointerIndex(e2.getPointerId(1));
                                    // Unlike drag and rotate, these points come from e2.getX and
                                    // getY, which are relative to the view, instead of raw screen
                                    // coordinates.
                                    view.touchData.setPoints(view.getBoundCenterExcludingTranslation(),
                                            TouchUtils.screenToViewPoint(view.container, e2.getX(transform.mode),
                                                    e2.getY(transform.mode), screenScale),
                                            TouchUtils.screenToViewPoint(view.container, e2.getX(transform.index),
                                                    e2.getY(transform.index), screenScale),
                                            view.getRotation());

                                    // hide button
                                    if (view.knobView.getVisibility() == View.VISIBLE) {
                                        view.knobView.setVisibility(View.INVISIBLE);
                                    }
                                    setFloatingEnabled(true);
                                    view.drawFrame = false;
                                    view.touchData.locked = true;
                                } else if (shouldPinch) {
                                    // A one-finger body hit becomes a drag; beginHandlerDrag
                                    // anchors it and hides the knob and frame.
                                    gestureType = GESTURE_DRAG;
                                    beginHandlerDrag(view, e2, screenScale);
                                    view.touchData.locked = true;
                                } else {
                                    // A handler hit outside both body and knob still claims the
                                    // touch with GESTURE_NONE, so later moves do nothing and
                                    // onDown commits nothing.
                                    gestureType = GESTURE_NONE;
                                }
                            }
                        }

                        // callback
                        consumed = true;
                        if (gestureListener != null) {
                            gestureListener.onGestureBegin();
                        }
                        handled = true;
                    } else if (isLayerTap) {
                        // A decor item hit outside the handler is selected and then driven at once
                        // as a handler drag from this touch.
                        layer.selectItem(layerIndex, false);
                        touchState = TOUCH_HANDLER;
                        gestureType = GESTURE_DRAG;
                        beginHandlerDrag(handler, e2, scale);

                        // callback
                        consumed = true;
                        if (gestureListener != null) {
                            gestureListener.onGestureBegin();
                        }
                        handled = true;
                    } else if (isGridTap) {
                        // A grid hit makes the cell under the finger the interacting mold.
                        // Clearing locked and setting stateCode to NO_SELECTION make the first
                        // onSingleTap step re-anchor and start from scale 1 and rotation 0.
                        touchState = TOUCH_MOLD;
                        float screenX = e1.getRawX();
                        float screenY = e1.getRawY();
                        float newScale = container.getCurrentFuzelScale();
                        GridView grid0 = container.fuzelView.gridView;
                        Point p = TouchUtils.screenToViewPoint(grid0, screenX, screenY, newScale);
                        MoldView mold = grid0.findMoldAt((int) p.coordX, (int) p.coordY);
                        if (mold != null) {
                            grid0.selectedIndex = grid0.indexOfChild(mold);
                            grid0.setInteractingMold(mold);
                            mold.touchData.locked = false;
                            mold.touchData.stateCode = NO_SELECTION;
                        } else {
                            // If this second lookup finds no cell, the state falls back to idle,
                            // but the touch is still reported as handled.
                            touchState = TOUCH_IDLE;
                        }
                        layer.clearSelection();

                        // callback
                        consumed = true;
                        if (gestureListener != null) {
                            gestureListener.onGestureBegin();
                        }
                        handled = true;
                    } else {
                        touchState = TOUCH_IDLE;
                        consumed = false;
                        handled = false;
                    }
                } else {
                    consumed = false;
                    handled = false;
                }
            }
        } else {
            consumed = false;
            handled = false;
        }
        return handled;
    }

    /**
     * Anchors a one-finger handler drag: origin is the handler's centre without translation, and
     * pointA is the finger in container coordinates, so later steps get currentX and currentY as
     * plain finger deltas. It also hides the knob and frame and shows the trash target, which
     * onDown undoes when it commits or animates back.
     */
    private void beginHandlerDrag(HandlerView view, MotionEvent e2, float scale) {
        Point p2 = TouchUtils.screenToViewPoint(view.container, e2.getRawX(), e2.getRawY(), scale);
        view.touchData.setPoints(view.getBoundCenterExcludingTranslation(), new Point(p2.coordX, p2.coordY),
                null, view.getRotation());

        // hide button
        view.knobView.setVisibility(View.INVISIBLE);
        view.drawFrame = false;
        setFloatingEnabled(true);
    }

    /**
     * Applies one movement step of the active gesture to its view and returns true when something
     * was updated. For the handler it updates the TransformState and calls applyTransform. For a
     * cell it rebuilds the cell's matrix from the gesture's scale, rotation and pivot. Nothing
     * happens while idle or while the handler is animating.
     */
    @Override
    public final boolean onSingleTap(MotionEvent e) {
        boolean proceeded;
        switch (touchState) {
            case TOUCH_HANDLER:
                if (container != null) {
                    HandlerView view = container.getHandlerView();
                    if (view == null || view.animating) {
                        proceeded = false;
                        break;
                    }
                    switch (gestureType) {
                        case GESTURE_DRAG:
                            if (container != null) {
                                HandlerView view2 = container.getHandlerView();
                                if (view2 != null) {
                                    Point p = TouchUtils.screenToViewPoint(view2.container, e.getRawX(), e.getRawY(),
                                            container.getCurrentFuzelScale());
                                    // Drag: the translation is the finger's offset from pointA,
                                    // and originCopy is origin shifted by that amount. For
                                    // example, pointA at (100,100) and the finger at (130,90) give
                                    // currentX 30 and currentY -10.
                                    TransformState transform = view2.touchData;
                                    transform.pointA1 = p;
                                    transform.currentX = (float) (transform.pointA1.coordX - transform.pointA.coordX);
                                    transform.currentY = (float) (transform.pointA1.coordY - transform.pointA.coordY);
                                    transform.originCopy.coordX = transform.origin.coordX + transform.currentX;
                                    transform.originCopy.coordY = transform.origin.coordY + transform.currentY;
                                    if (observer != null) {
                                        observer.onScaleUpdate(view2);
                                    }

                                    // potential handler trash test
                                    ((FuzelContainer) view2.container).setTrashTarget(view2);

                                    // Visibility is forced back on only when the previous step did
                                    // not report a trash hover through selected.
                                    if (!view2.selected && view2.getVisibility() != View.VISIBLE) {
                                        view2.setVisibility(View.VISIBLE);
                                    }
                                    view2.applyTransform(transform.getTotalX(), transform.getTotalY(),
                                            transform.currentRotation, transform.currentScale);
                                    if (view2.interactionCallback != null) {
                                        view2.interactionCallback.refresh();
                                    }

                                    // trash-test
                                    view2.selected = view2.container != null && view2.container instanceof FuzelContainer
                                            && ((FuzelContainer) view2.container).handleTrashHover(e.getRawX(), e.getRawY());
                                    // selected now records whether this point is over the trash;
                                    // onDown runs the hover test again to decide on deletion.
                                    return true;
                                }
                            }
                            break;
                        case GESTURE_PINCH:
                            if (container != null) {
                                HandlerView view2 = container.getHandlerView();
                                if (view2 != null) {
                                    if (e.getPointerCount() != 2) {
                                        // one finger left: continue as a drag
                                        Point p = TouchUtils.screenToViewPoint(view2.container, e.getRawX(), e.getRawY(),
                                                container.getCurrentFuzelScale());
                                        // The translation so far is folded into origin and kept in
                                        // baseX and baseY. currentX and currentY restart at zero,
                                        // and pointA moves to the finger that remains, so the next
                                        // drag step measures only new movement and the handler
                                        // does not jump.
                                        gestureType = GESTURE_DRAG;
                                        TransformState transform = view2.touchData;

                                        // compose previous translations
                                        transform.origin.coordX += (double) (transform.currentX + transform.baseX);
                                        transform.origin.coordY += (double) (transform.currentY + transform.baseY);
                                        transform.baseX = transform.currentX;
                                        transform.baseY = transform.currentY;
                                        transform.currentX = 0.0F;
                                        transform.currentY = 0.0F;

                                        // update points
                                        transform.pointA = p;
                                        transform.pointA1 = new Point();
                                    } else {
                                        // Two fingers: scale is the current finger distance over
                                        // distanceBC, so 150 over 100 gives 1.5. Rotation is the
                                        // angle from vectorBC to the current finger vector, in
                                        // degrees. Translation is how far tangentPoint moves
                                        // origin, given the old and the new finger pairs.
                                        int idx0 = e.findPointerIndex(e.getPointerId(0));
                                        int idx1 = e.findPointerIndex(e.getPointerId(1));
                                        Point p0 = TouchUtils.screenToViewPoint(view2.container, e.getX(idx0), e.getY(idx0),
                                                container.getCurrentFuzelScale());
                                        Point p1 = TouchUtils.screenToViewPoint(view2.container, e.getX(idx1), e.getY(idx1),
                                                container.getCurrentFuzelScale());
                                        TransformState transform = view2.touchData;
                                        transform.mode = idx0;
                                        transform.index = idx1;
                                        // baseX and baseY are cleared because each two-finger step
                                        // recomputes the whole translation from origin.
                                        transform.baseX = 0.0F;
                                        transform.baseY = 0.0F;
                                        transform.pointA1 = p0;
                                        transform.pointB1 = p1;
                                        transform.vectorAnchor = GeometryMath.vectorBetween(transform.pointA1, transform.pointB1);
                                        transform.originCopy = GeometryMath.tangentPoint(transform.pointA, transform.pointB,
                                                transform.origin, transform.pointA1, transform.pointB1);
                                        float distance = (float) GeometryMath.distanceTo(transform.pointA1, transform.pointB1);
                                        transform.currentRotation = (float) Math.toDegrees(
                                                GeometryMath.angleBetween(transform.vectorAnchor, transform.vectorBC));
                                        transform.currentScale = distance / transform.distanceBC;
                                        transform.currentX = (float) (transform.originCopy.coordX - transform.origin.coordX);
                                        transform.currentY = (float) (transform.originCopy.coordY - transform.origin.coordY);
                                        if (observer != null) {
                                            observer.onScaleUpdate(view2);
                                        }
                                        view2.applyTransform(transform.getTotalX(), transform.getTotalY(),
                                                transform.currentRotation, transform.currentScale);
                                        if (view2.interactionCallback != null) {
                                            view2.interactionCallback.refresh();
                                        }
                                    }
                                    return true;
                                }
                            }
                            break;
                        case GESTURE_ROTATE:
                            if (container != null) {
                                HandlerView view2 = container.getHandlerView();
                                if (view2 != null) {
                                    Point p = TouchUtils.screenToViewPoint(view2.container, e.getRawX(), e.getRawY(),
                                            container.getCurrentFuzelScale());
                                    // Rotate from the knob: only rotation and scale change, so
                                    // every translation field is zeroed.
                                    TransformState transform = view2.touchData;
                                    transform.pointA1 = p;

                                    // no translation involved
                                    transform.baseX = 0.0F;
                                    transform.baseY = 0.0F;
                                    transform.currentX = 0.0F;
                                    transform.currentY = 0.0F;

                                    // compute angle & scale
                                    transform.pendingRotation = (float) GeometryMath.distanceTo(transform.origin, transform.pointA1);
                                    transform.vectorAnchorAlt = GeometryMath.vectorBetween(transform.origin, transform.pointA1);
                                    transform.currentScale = transform.pendingRotation / transform.distanceAB;
                                    transform.currentRotation = (float) Math.toDegrees(
                                            GeometryMath.angleBetween(transform.vectorAnchorAlt, transform.vectorAB));

                                    // snap to multiples of 45 degrees within 5 degrees
                                    float theta = transform.baseRotation + transform.currentRotation;
                                    // The absolute angle theta is brought into the range 0 to 45,
                                    // even when it is negative, then set to the nearest multiple
                                    // of 45 when it is within 5 degrees of it. With baseRotation
                                    // 40 and currentRotation 7, theta 47 leaves remainder 2, so
                                    // currentRotation becomes 45 - 40 = 5. With theta -3 the
                                    // remainder is 42, and 45 - 42 = 3 is in range, so
                                    // floor(-3/45) + 1 = 0 gives an absolute angle of 0.
                                    float thetaRem = ((theta % 45.0F) + 45.0F) % 45.0F;
                                    if (thetaRem <= 5.0F) {
                                        transform.currentRotation = (float) (Math.floor(theta / 45.0F) * 45.0) - transform.baseRotation;
                                    } else if (45.0F - thetaRem <= 5.0F) {
                                        transform.currentRotation = (float) ((Math.floor(theta / 45.0F) + 1.0) * 45.0) - transform.baseRotation;
                                    }
                                    if (observer != null) {
                                        // Unlike the drag and pinch steps, this path calls
                                        // onScaleBegin on every step instead of onScaleUpdate.
                                        observer.onScaleBegin(view2);
                                    }
                                    view2.applyTransform(transform.getTotalX(), transform.getTotalY(),
                                            transform.currentRotation, transform.currentScale);
                                    view2.layoutKnob();
                                    if (view2.interactionCallback != null) {
                                        view2.interactionCallback.refresh();
                                    }
                                    return true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                proceeded = false;
                break;
            case TOUCH_MOLD:
                if (container != null && container.fuzelView != null && container.fuzelView.gridView != null) {
                    if (touchState == TOUCH_IDLE) {
                        proceeded = false;
                        break;
                    }
                    // Cell pan and zoom. It works only on an interacting cell that is not dirty.
                    // Two pointers give a pinch; any other pointer count reads the pointer at
                    // touchData.mode.
                    int pointerCount = e.getPointerCount();
                    float scale = container.getCurrentFuzelScale();
                    GridView grid = container.fuzelView.gridView;
                    if (grid.interactingMold != null && !grid.interactingMold.dirty) {
                        TransformState touchData = grid.interactingMold.getTouchData();
                        Point p0;
                        Point p1;
                        if (pointerCount == 2) {
                            touchData.mode = e.findPointerIndex(e.getPointerId(0));
                            touchData.index = e.findPointerIndex(e.getPointerId(1));
                            p0 = TouchUtils.screenToViewPoint(grid.interactingMold, e.getX(touchData.mode),
                                    e.getY(touchData.mode), scale);
                            p1 = TouchUtils.screenToViewPoint(grid.interactingMold, e.getX(touchData.index),
                                    e.getY(touchData.index), scale);
                        } else {
                            p0 = TouchUtils.screenToViewPoint(grid.interactingMold, e.getX(touchData.mode),
                                    e.getY(touchData.mode), scale);
                            // With one pointer, a second point is made 100 pixels right of and
                            // below the finger. This gives tangentPoint a pair with a fixed
                            // distance and direction, while rotation and scale stay at their base
                            // values further down.
                            p1 = new Point(p0.coordX + 100.0, p0.coordY + 100.0);
                        }

                        // pointer count changed: restart from the current transform
                        if (touchData.stateCode != pointerCount) {
                            // stateCode holds the pointer count of the previous step. Adding or
                            // lifting a finger therefore folds the current scale and rotation into
                            // the base values and unlocks, so the next block re-anchors on the new
                            // set of fingers. finished then stays true, which turns on zoomEasing
                            // below.
                            touchData.baseScale = touchData.currentScale;
                            touchData.baseRotation = touchData.currentRotation;
                            touchData.finished = true;
                            touchData.locked = false;
                        }
                        if (!touchData.locked) {
                            // Anchor step: it stores the image centre as origin and the current
                            // points as pointA and pointB, with their vector and distance, and
                            // changes no matrix in this call. A fresh grab (stateCode
                            // NO_SELECTION) also sets baseScale and currentScale to 1 and
                            // currentRotation to 0.
                            touchData.locked = true;
                            Point imageCenter = grid.interactingMold.getImageCenter();
                            Point pointA = new Point(p0.coordX, p0.coordY);
                            Point pointB = new Point(p1.coordX, p1.coordY);
                            touchData.origin = imageCenter;
                            touchData.pointA = pointA;
                            touchData.pointB = pointB;
                            if (touchData.pointA != null && touchData.pointB != null) {
                                touchData.vectorBC = GeometryMath.vectorBetween(touchData.pointA, touchData.pointB);
                                touchData.distanceBC = (float) GeometryMath.distanceTo(touchData.pointA, touchData.pointB);
                            }
                            touchData.pointA1 = new Point();
                            touchData.pointB1 = new Point();
                            if (touchData.stateCode == NO_SELECTION) {
                                touchData.baseScale = 1.0F;
                                touchData.currentScale = 1.0F;
                                touchData.currentRotation = 0.0F;
                            }
                        } else {
                            double x0 = p0.coordX;
                            double y0 = p0.coordY;
                            double x1 = p1.coordX;
                            double y1 = p1.coordY;
                            touchData.pointA1.coordX = x0;
                            touchData.pointA1.coordY = y0;
                            touchData.pointB1.coordX = x1;
                            touchData.pointB1.coordY = y1;
                            touchData.vectorAnchor = GeometryMath.vectorBetween(touchData.pointA1, touchData.pointB1);
                            // Scale is the new finger distance times baseScale over the anchored
                            // distance: fingers moving from 100 to 150 apart with baseScale 1.2
                            // give 1.8.
                            double distanceAC = (float) GeometryMath.distance(touchData.pointA1, touchData.pointB1);
                            touchData.originCopy = GeometryMath.tangentPoint(touchData.pointA, touchData.pointB,
                                    touchData.origin, touchData.pointA1, touchData.pointB1);
                            if (pointerCount == 2) {
                                touchData.currentRotation = (float) (touchData.baseRotation
                                        + GeometryMath.angleBetween(touchData.vectorAnchor, touchData.vectorBC) * 57.29577951308232);
                                touchData.currentScale = (float) (distanceAC * touchData.baseScale / touchData.distanceBC);
                            } else {
                                touchData.currentRotation = touchData.baseRotation;
                                touchData.currentScale = touchData.baseScale;
                            }
                            // Easing is on for two-finger steps, and for any step after a change
                            // in pointer count.
                            grid.interactingMold.zoomEasing = touchData.finished || pointerCount == 2;

                            // apply matrix - reset/post-rotate/post-scale/post-translate
                            MoldView interact = grid.interactingMold;
                            float currentScale = touchData.currentScale;
                            float currentRotation = touchData.currentRotation;
                            Point origin = touchData.origin;
                            Point pivot = touchData.originCopy;
                            if (origin != null && pivot != null) {
                                // The matrix is rebuilt from scratch on each step, so it depends
                                // only on the totals and not on earlier frames. Rotation and scale
                                // are applied about the pivot before the translation, so the final
                                // shift, which is the pivot's offset from the image centre, is not
                                // itself rotated or scaled.
                                interact.currentMatrix.reset();
                                interact.currentMatrix.postRotate((float) (interact.currentRotation + currentRotation),
                                        (float) pivot.coordX, (float) pivot.coordY);
                                // pinchScale combines the gesture scale with the cell's baseScale;
                                // for example, 1.5 on a base of 2 gives 3.
                                interact.pinchScale = currentScale * (float) interact.baseScale;
                                interact.currentMatrix.postScale(interact.pinchScale, interact.pinchScale,
                                        (float) pivot.coordX, (float) pivot.coordY);
                                Point imageCenter = interact.getImageCenter();
                                interact.currentMatrix.postTranslate((float) (pivot.coordX - imageCenter.coordX),
                                        (float) (pivot.coordY - imageCenter.coordY));
                                interact.requestRender(MoldRenderer.DrawMode.ANIM);
                            }
                        }

                        // mark used
                        touchData.stateCode = pointerCount;
                        proceeded = true;
                        break;
                    }
                    proceeded = false;
                    break;
                }
                proceeded = false;
                break;
            default:
                proceeded = false;
                break;
        }
        return proceeded;
    }

    /**
     * Ends the active gesture. A handler gesture is committed through dispatchTransform or
     * animated back, and a cell gesture is released into its frame. Every path then sets
     * touchState to idle, clears consumed and calls onGestureEnd, so this is the single exit for
     * gestures that onFling opened.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        boolean handled = false;
        switch (touchState) {
            case TOUCH_HANDLER: {
                if (container == null) {
                    handled = false;
                    break;
                }
                HandlerView handler = container.getHandlerView();
                if (handler != null && !handler.animating) {
                    handled = false;
                    switch (gestureType) {
                        case GESTURE_DRAG: {
                            if (container == null) {
                                handled = false;
                                break;
                            }
                            HandlerView view = container.getHandlerView();
                            if (view == null) {
                                handled = false;
                                break;
                            }
                            // Releasing a drag over the trash deletes the selected decor instead
                            // of committing it.
                            if (container.handleTrashHover(e.getRawX(), e.getRawY())) {
                                view.resetHandler();
                                container.removeSelectedDecor();
                            } else {
                                setFloatingEnabled(false);
                                // A drag is committed only when the handler still overlaps its
                                // decor and is not larger than the screen; otherwise the knob is
                                // shown again and animateBack runs.
                                if (!container.isHandlerOffDecor() && !view.isLargerThanScreen()) {
                                    view.dispatchTransform(view.touchData.currentScale, view.touchData.currentRotation,
                                            view.touchData.getTotalX(), view.touchData.getTotalY());
                                    view.resetHandler();
                                } else {
                                    // relax button back to original position if its out of scope
                                    view.knobView.setVisibility(View.VISIBLE);
                                    view.animateBack();
                                }
                                view.setVisibility(View.VISIBLE);
                                view.drawFrame = true;
                            }
                            handled = true;
                            break;
                        }
                        case GESTURE_PINCH: {
                            if (container == null) {
                                handled = false;
                                break;
                            }
                            HandlerView view = container.getHandlerView();
                            if (view == null) {
                                handled = false;
                                break;
                            }
                            setFloatingEnabled(false);
                            // Pinch also requires isBigEnough before committing. Pinch and rotate
                            // skip the trash test that drag performs.
                            if (!container.isHandlerOffDecor() && view.isBigEnough() && !view.isLargerThanScreen()) {
                                view.dispatchTransform(view.touchData.currentScale, view.touchData.currentRotation,
                                        view.touchData.getTotalX(), view.touchData.getTotalY());
                                view.resetHandler();
                            } else {
                                view.knobView.setVisibility(View.VISIBLE);
                                view.animateBack();
                            }
                            view.setVisibility(View.VISIBLE);
                            view.drawFrame = true;
                            handled = true;
                            break;
                        }
                        case GESTURE_ROTATE: {
                            if (container == null) {
                                handled = false;
                                break;
                            }
                            HandlerView view = container.getHandlerView();
                            if (view == null) {
                                handled = false;
                                break;
                            }
                            if (!container.isHandlerOffDecor() && view.isBigEnough() && !view.isLargerThanScreen()) {
                                // Rotation commits with zero translation, which matches the zeroed
                                // translation fields of the rotate step.
                                view.dispatchTransform(view.touchData.currentScale, view.touchData.currentRotation, 0.0F, 0.0F);
                                view.resetHandler();
                            } else {
                                view.knobView.setVisibility(View.VISIBLE);
                                view.animateBack();
                            }
                            view.setVisibility(View.VISIBLE);
                            view.drawFrame = true;
                            handled = true;
                            break;
                        }
                        default:
                            break;
                    }
                    // Reset only when the handler was present and not animating; an animating
                    // handler leaves gestureType as it was.
                    gestureType = GESTURE_NONE;
                    break;
                }
                handled = false;
                break;
            }
            case TOUCH_MOLD:
                if (container != null && container.fuzelView != null) {
                    GridView grid = container.fuzelView.gridView;
                    if (grid == null) {
                        handled = false;
                        break;
                    }
                    MoldView interact = grid.interactingMold;
                    if (interact != null && !interact.dirty) {
                        Polygon poly = interact.getPolygonForWidth(grid.getWidth());
                        TransformState transform = interact.getTouchData();
                        // Release of a cell: the final rotation is wrapped with % 360, so 350 + 20
                        // gives 10, while a negative sum stays negative. computeRect gives the
                        // image bounds under the total scale and rotation around originCopy, and
                        // fitRectOrScale then corrects them to the cell polygon.
                        float finalRotation = (float) ((interact.getCurrentRotation() + transform.currentRotation) % 360.0);
                        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) interact.getLayoutParams();
                        RectF mBound = GeometryUtils.computeRect(new PointF(layout.leftMargin, layout.topMargin), poly,
                                (float) (interact.getCurrentScale() * transform.currentScale), finalRotation,
                                transform.originCopy, interact.getBitmapWidth(), interact.getBitmapHeight());
                        if (mBound != null) {
                            // correct bitmap rect to fit polygon frame
                            GeometryUtils.RotatedRect rotatedRect = GeometryUtils.fitRectOrScale(poly,
                                    new Point(mBound.left, mBound.top), new Point(mBound.right, mBound.bottom),
                                    finalRotation, null, false);

                            // convert into relative distance (previous margins removed)
                            rotatedRect.translate(-layout.leftMargin, -layout.topMargin);
                            // Interaction is reset before the animation starts. Setting dirty
                            // below makes onSingleTap, onDown, handleLongPress and onDoubleTap
                            // skip this cell.
                            grid.resetInteraction();
                            Point pivot = transform.originCopy;
                            if (interact.bitmap != null) {
                                Point center;
                                if (rotatedRect.topLeft != null && rotatedRect.bottomRight != null) {
                                    center = new Point((rotatedRect.bottomRight.coordX + rotatedRect.topLeft.coordX) / 2.0,
                                            (rotatedRect.bottomRight.coordY + rotatedRect.topLeft.coordY) / 2.0);
                                } else {
                                    center = null;
                                }
                                if (center != null) {
                                    // animate the photo back into its frame
                                    float imageWidth = interact.bitmap.getWidth();
                                    float imageHeight = interact.bitmap.getHeight();
                                    interact.pivot = pivot;
                                    interact.transitioning = true;
                                    interact.releasing = true;
                                    interact.dirty = true;
                                    Point size = rotatedRect.getSize();
                                    // pinchScale is the larger of the width and height ratios
                                    // between the fitted rect and the bitmap, so the image covers
                                    // the rect both ways: a 300x200 rect over a 600x300 bitmap
                                    // gives max(0.5, 0.667) = 0.667. The drag offset runs from the
                                    // pivot to the rect centre.
                                    interact.pinchScale = (float) Math.max(size.coordX / imageWidth, size.coordY / imageHeight);
                                    interact.dragOffsetX = (float) (center.coordX - pivot.coordX);
                                    interact.dragOffsetY = (float) (center.coordY - pivot.coordY);
                                    // A 0-to-1 animator drives MoldTransitionUpdateListener for
                                    // Config.defaultAnimDuration, using the cell's own
                                    // interpolator; the end listener receives the cell too.
                                    ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
                                    animator.addUpdateListener(new MoldTransitionUpdateListener(interact));
                                    animator.addListener(new MoldTransitionEndListener(interact));
                                    animator.setDuration(Config.defaultAnimDuration);
                                    animator.setInterpolator(interact.interpolator);
                                    animator.start();
                                }
                            }
                        } else {
                            // When no bounds can be computed, the transform is committed as it
                            // stands, with no animation.
                            grid.resetInteraction();
                            interact.commitTransform();
                        }
                    }
                    handled = true;
                    break;
                }
                handled = false;
                break;
            default:
                break;
        }
        touchState = TOUCH_IDLE;
        consumed = false;
        if (gestureListener != null) {
            gestureListener.onGestureEnd();
        }
        return handled;
    }

    /**
     * Long-press handling is deferred to the main looper instead of running inside this callback;
     * handleLongPress, and possibly startHandlerDrag, read this same MotionEvent later.
     */
    @Override
    public final void onUp(final MotionEvent e) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                handleLongPress(e);
            }
        });
    }

    /**
     * Moves whatever the long press grabbed. In LONG_PRESS_ONLY it drags the floating photo copy,
     * shadows the cell under the finger and updates the trash hover. In HANDLER_EDIT_ONLY it
     * translates the handler by the finger's offset from pointA. It returns false in any other
     * phase, or when the needed view is missing, disabled or not locked.
     */
    @Override
    public final boolean onScroll(MotionEvent e2) {
        boolean handled;
        if (touchPhase == PHASE_LONG_PRESS_ONLY) {
            if (container != null && container.fuzelView != null && container.fuzelView.gridView != null) {
                // draggableImageView is created by the press animation's end callback; until then,
                // moves return false.
                if (container.draggableImageView != null && container.draggableImageView.isEnabled()) {
                    float rawX = e2.getRawX();
                    float rawY = e2.getRawY();
                    float gridScale = container.getCurrentFuzelScale();
                    GridView grid0 = container.fuzelView.gridView;
                    Point p = TouchUtils.screenToViewPoint(container, rawX, rawY, gridScale);

                    // move the dragged copy under the finger
                    DraggableImageView view = container.draggableImageView;
                    float newPX = (float) p.coordX;
                    float newPY = (float) p.coordY;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Centres the copy on the finger through translation and leaves the layout
                    // position alone. With the finger at (150,120) and a 100x60 copy, the top-left
                    // target is (100,90), and translationX is 100 minus getLeft().
                    float left = newPX - layoutParams.width / 2.0F;
                    float top = newPY - layoutParams.height / 2.0F;
                    view.setTranslationX(left - view.getLeft());
                    view.setTranslationY(top - view.getTop());

                    // highlight the mold under the finger
                    Point pGrid = TouchUtils.screenToViewPoint(grid0, rawX, rawY, gridScale);
                    MoldView viewMold = grid0.findMoldAt((int) pGrid.coordX, (int) pGrid.coordY);
                    // Only one drop target is shadowed at a time: the previous one is switched off
                    // first, and the pressed cell itself is never shadowed here. Over a gap
                    // between cells, the last shadow stays on.
                    if (viewMold != null) {
                        MoldView longPressedMold = grid0.getInteractingMold();
                        if (container.moldView != null) {
                            container.moldView.setShadowEnabled(false);
                        }
                        if (viewMold != longPressedMold) {
                            viewMold.setShadowEnabled(true);
                            container.moldView = viewMold;
                        }
                    }
                    container.setTrashTarget(container.draggableImageView);
                    container.handleTrashHover(rawX, rawY);
                    handled = true;
                } else {
                    handled = false;
                }
            } else {
                handled = false;
            }
        } else if (touchPhase == PHASE_HANDLER_EDIT_ONLY) {
            if (container != null) {
                HandlerView view = container.getHandlerView();
                if (view != null && view.isEnabled()) {
                    TransformState transform = view.touchData;
                    // startHandlerDrag sets locked once whenSized fires; moves that arrive before
                    // then are ignored.
                    if (transform.locked) {
                        float rawX = e2.getRawX();
                        float rawY = e2.getRawY();
                        // Scale 1.0 matches startHandlerDrag, so currentX and currentY are pixel
                        // deltas in one frame.
                        Point p = TouchUtils.screenToViewPoint(view.container, rawX, rawY, 1.0F);
                        transform.pointA1.coordX = p.coordX;
                        transform.pointA1.coordY = p.coordY;
                        transform.currentX = (float) (p.coordX - transform.pointA.coordX);
                        transform.currentY = (float) (p.coordY - transform.pointA.coordY);

                        // potential handler trash test
                        if (view.container != null && view.container instanceof FuzelContainer) {
                            ((FuzelContainer) view.container).setTrashTarget(view);
                        }
                        if (!view.selected && view.getVisibility() != View.VISIBLE) {
                            view.setVisibility(View.VISIBLE);
                        }
                        view.applyTransform(transform.getTotalX(), transform.getTotalY(), transform.currentRotation,
                                transform.currentScale);
                        // This path also forces a layout pass and a redraw, which the drag step in
                        // onSingleTap does not.
                        view.container.requestLayout();
                        view.invalidate();
                        if (view.interactionCallback != null) {
                            view.interactionCallback.refresh();
                        }

                        // trash-test
                        if (view.container != null && view.container instanceof FuzelContainer) {
                            view.selected = ((FuzelContainer) view.container).handleTrashHover(rawX, rawY);
                        } else {
                            view.selected = false;
                        }
                        return true;
                    }
                }
            }
            handled = false;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Finishes a long press. For HANDLER_EDIT_ONLY it deletes the decor when released on the
     * trash, and otherwise commits a pure translation or animates back. For LONG_PRESS_ONLY it
     * swaps photos over another cell, opens the photo picker over the trash, or plays the rollback
     * animation, then removes the floating copy. The phase returns to idle and onGestureEnd fires;
     * the result is false only when the container, handler or pressed cell was missing.
     */
    @Override
    public final boolean onLongPress(MotionEvent e) {
        boolean handled = true;
        if (touchPhase == PHASE_HANDLER_EDIT_ONLY) {
            if (container == null) {
                handled = false;
            } else {
                HandlerView view = container.getHandlerView();
                if (view == null) {
                    handled = false;
                } else if (container.handleTrashHover(e.getRawX(), e.getRawY())) {
                    view.resetHandler();
                    container.removeSelectedDecor();
                } else {
                    setFloatingEnabled(false);
                    if (!container.isHandlerOffDecor()) {
                        // Commits scale 1 and rotation 0 with the finger offset, since this phase
                        // only ever moves the decor.
                        view.dispatchTransform(1.0F, 0.0F, view.touchData.currentX, view.touchData.currentY);
                        view.resetHandler();
                    } else {
                        // relax button back to original position if its out of scope
                        view.knobView.setVisibility(View.VISIBLE);
                        view.animateBack();
                    }
                    view.setVisibility(View.VISIBLE);
                    view.drawFrame = true;
                }
            }
        } else if (touchPhase == PHASE_LONG_PRESS_ONLY) {
            float rawX = e.getRawX();
            float rawY = e.getRawY();
            float rawScale = container.getCurrentFuzelScale();
            final FuzelView fuzelView = container.fuzelView;
            GridView grid0 = fuzelView.gridView;
            boolean dropped;
            if (touchPhase == PHASE_LONG_PRESS_ONLY) {
                Point p = TouchUtils.screenToViewPoint(grid0, rawX, rawY, rawScale);
                MoldView viewMold = grid0.findMoldAt((int) p.coordX, (int) p.coordY);
                MoldView longPressMold = grid0.getInteractingMold();
                if (longPressMold != null) {
                    if (viewMold != null && viewMold != longPressMold) {
                        // dropped on another mold: swap photos
                        grid0.swapMolds(longPressMold, viewMold);
                        container.hideTrash(null);
                    } else if (container.handleTrashHover(rawX, rawY)) {
                        // dropped on the trash: pick a replacement photo
                        final EditorHost.PhotoPickerListener pickerListener = new EditorHost.PhotoPickerListener() {
                            @Override
                            public final void onPhotoPicked(PhotoItem item) {
                                // Both picker outcomes look up the currently selected cell when
                                // they run. A picked photo replaces that cell's image, and a
                                // cancel returns the cell to NORMAL mode.
                                MoldView mold = fuzelView.getCurrentSelectedMold();
                                if (mold != null) {
                                    mold.notifyPhotoChanged(item);
                                }
                                finishLongPress();
                            }

                            @Override
                            public final void onPickerCancelled() {
                                MoldView mold = fuzelView.getCurrentSelectedMold();
                                if (mold != null) {
                                    mold.setMode(EditMode.NORMAL, true);
                                }
                                finishLongPress();
                            }
                        };
                        // The picker is opened from hideListener, which hideTrash receives. The
                        // selected cell switches to TEMP_EMPTY while the picker is shown, and
                        // either picker outcome ends in finishLongPress.
                        BaseFloatingView.EmptyListener hideListener = new BaseFloatingView.EmptyListener() {
                            @Override
                            public final void onEvent() {
                                if (container.fuzelApp != null) {
                                    MoldView mold = fuzelView.getCurrentSelectedMold();
                                    if (mold != null) {
                                        container.fuzelApp.openPhotoPicker(pickerListener, 11, mold.getMoldId());
                                        mold.setMode(EditMode.TEMP_EMPTY, true);
                                    }
                                }
                            }
                        };
                        container.hideTrash(hideListener);
                    } else {
                        // rollback & release
                        EndCallback callback = new EndCallback() {
                            @Override
                            public final void onEnd() {
                                finishLongPress();
                            }
                        };
                        // Rollback: clears fading and the alpha bitmap, re-arms endCallback with
                        // rotating false, and copies currentMatrix into savedMatrix before
                        // requesting the animation. finishLongPress runs when the callback fires.
                        longPressMold.fading = false;
                        longPressMold.renderer.alphaBitmap = null;
                        longPressMold.endCallback = callback;
                        longPressMold.endNotified = false;
                        longPressMold.rotating = false;
                        longPressMold.animStartTime = System.currentTimeMillis();
                        longPressMold.mode = EditMode.LONG_PRESSED;
                        longPressMold.savedMatrix = new Matrix(longPressMold.currentMatrix);
                        longPressMold.requestRender(MoldRenderer.DrawMode.ANIM);
                        container.hideTrash(null);
                    }

                    // release actions
                    if (container.moldView != null) {
                        container.moldView.setShadowEnabled(false);
                    }
                    // Runs for all three release outcomes: the drop-target reference is cleared
                    // and the floating copy is removed from the container.
                    container.moldView = null;
                    if (container.draggableImageView != null) {
                        container.removeView(container.draggableImageView);
                        container.draggableImageView = null;
                    }
                    dropped = true;
                } else {
                    dropped = false;
                }
            } else {
                dropped = false;
            }
            if (!dropped) {
                handled = false;
            }
        }
        // Reset here even when a picker callback or the rollback will call finishLongPress later,
        // so onScroll ignores any further moves right away.
        touchPhase = PHASE_IDLE;
        consumed = false;
        if (gestureListener != null) {
            gestureListener.onGestureEnd();
        }
        return handled;
    }

    /**
     * Selects what was double-tapped. In ready mode it queues a delayed cell selection, only for a
     * photo cell that is not already selected, or, on empty space without a filter adapter, a
     * delayed selection clear; it always returns true there. In edit mode a double tap on a
     * label's handler opens the label tool. Otherwise it selects a decor item, or else a cell, and
     * returns false when nothing was hit.
     */
    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        boolean handled = false;
        if (container != null) {
            if (container.isAppReady()) {
                float rawX = e.getRawX();
                float rawY = e.getRawY();
                float scale = container.getCurrentFuzelScale();
                GridView grid = container.fuzelView.getGridView();
                Point p = TouchUtils.screenToViewPoint(grid, rawX, rawY, scale);
                MoldView mold = grid.findMoldAt((int) p.coordX, (int) p.coordY);
                if (mold != null) {
                    if (!mold.isPhotoEmpty()) {
                        MoldView selectedMoldView = grid.getSelectedMoldView();
                        if (selectedMoldView == null || !selectedMoldView.equals(mold)) {
                            messageHandler.container = container;
                            messageHandler.targetMold = mold;
                            // The 100 ms delay goes through messageHandler. Whichever queued
                            // message fires first removes the others, and it acts on the
                            // targetMold stored by the most recent double tap.
                            messageHandler.sendEmptyMessageDelayed(DelayedActionHandler.DELAY_SELECT_MOLD_RENDERER, 100L);
                        }
                    }
                } else if (container.fuzelApp != null && !container.fuzelApp.hasFilterAdapter()) {
                    messageHandler.container = container;
                    messageHandler.sendEmptyMessageDelayed(DelayedActionHandler.DELAY_NOTIFY_EMPTY_PHOTO_SELECTED, 100L);
                }
                handled = true;
            } else if (container.isEnabled()) {
                // (1) handler double-tap on a label opens its editor
                HandlerView view = container.getHandlerView();
                boolean labelTapped;
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    float screenX = e.getRawX();
                    float screenY = e.getRawY();
                    Point p = TouchUtils.screenToViewPoint(container, screenX, screenY, 1.0F);
                    // This hit test maps into container coordinates at scale 1.0, while the other
                    // tests in this method use the current fuzel scale.
                    boolean condition0 = view.hitTestType((float) p.coordX, (float) p.coordY) != 0;
                    boolean condition1 = view.getTarget() != null && view.getTarget() instanceof StyledLabelView;
                    if (condition0 && condition1) {
                        container.fuzelApp.openTool("label", view);
                        labelTapped = true;
                    } else {
                        labelTapped = false;
                    }
                } else {
                    labelTapped = false;
                }
                if (!labelTapped) {
                    // (2) select a decor item or a mold
                    if (container.fuzelView == null) {
                        return handled;
                    }
                    float screenX = e.getRawX();
                    float screenY = e.getRawY();
                    float screenScale = container.getCurrentFuzelScale();
                    DecorLayerView layer = container.fuzelView.decorLayerView;
                    GridView grid = container.fuzelView.gridView;
                    Point pOrigin = TouchUtils.screenToViewPoint(layer, screenX, screenY, screenScale);
                    int hit = layer.hitTestIndex((float) pOrigin.coordX, (float) pOrigin.coordY);
                    boolean selected;
                    if (hit != NO_SELECTION) {
                        // A decor hit selects the item and clears any cell selection, so only one
                        // layer holds a selection.
                        layer.selectItem(hit, true);
                        grid.clearSelection();
                        selected = true;
                    } else {
                        Point p = TouchUtils.screenToViewPoint(grid, screenX, screenY, screenScale);
                        MoldView mold = grid.findMoldAt((int) p.coordX, (int) p.coordY);
                        boolean moldTapped;
                        if (mold != null && !mold.dirty) {
                            // A cell whose renderer has alpha enabled still counts as tapped,
                            // which clears the decor selection, but its grid selection is left
                            // unchanged.
                            if (!(mold.renderer != null && mold.renderer.alphaEnabled)) {
                                grid.resetSelectedMold();
                                // selectedIndex is set directly here instead of through selectMold
                                // with a mode, as the delayed ready-mode path does.
                                grid.selectedIndex = grid.indexOfChild(mold);
                                // Empty molds show a border overlay, and OpenPhotoPickerRunnable runs 300 ms
                                // later, only when the grid has a listener.
                                if (mold.isPhotoEmpty() && grid.listener != null) {
                                    MoldView finalMold = (MoldView) grid.getChildAt(grid.selectedIndex);
                                    finalMold.setBorderOverlay(true);
                                    finalMold.postDelayed(new OpenPhotoPickerRunnable(grid, finalMold), 300L);
                                }
                            }
                            moldTapped = true;
                        } else {
                            moldTapped = false;
                        }
                        if (moldTapped) {
                            layer.clearSelection();
                            selected = true;
                        } else {
                            // A miss on both layers clears every selection and reports false.
                            grid.clearSelection();
                            layer.clearSelection();
                            selected = false;
                        }
                    }
                    if (!selected) {
                        return handled;
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    //--------------------------------------------------

    // state

    @Override
    public final boolean canHandle() {
        // True while the container exists and is either enabled for editing or in ready mode;
        // these are the two modes that the gesture methods act in.
        return container != null && (container.isEnabled() || container.isAppReady());
    }

    //--------------------------------------------------

    // util

    private void setFloatingEnabled(boolean enabled) {
        // Shows the trash target when a handler drag or pinch starts, and hides it with no
        // follow-up listener when that gesture is committed or animated back; it does nothing
        // without a container.
        if (container != null) {
            if (enabled) {
                container.showTrash(false);
            } else {
                container.hideTrash(null);
            }
        }
    }

    /**
     * For UI delayed actions.
     */
    static final class DelayedActionHandler extends Handler {
        /**
         * The implicit Handler superclass constructor binds this handler to the looper of the
         * thread that creates the controller. These two codes select the delayed double-tap
         * actions that handleMessage switches on.
         */
        static final int DELAY_SELECT_MOLD_RENDERER = 2311;
        static final int DELAY_NOTIFY_EMPTY_PHOTO_SELECTED = 2312;

        /**
         * onDoubleTap fills both fields just before sending a message; they are read when the
         * message runs, not when it is sent.
         */
        FuzelContainer container;
        MoldView targetMold;

        private DelayedActionHandler() {}

        @Override
        public final void handleMessage(Message message) {
            // Removing both codes first means a burst of double taps yields a single action, since
            // the first message to arrive cancels the rest.
            removeMessages(DELAY_NOTIFY_EMPTY_PHOTO_SELECTED);
            removeMessages(DELAY_SELECT_MOLD_RENDERER);
            if (container != null) {
                GridView grid = container.fuzelView.getGridView();
                switch (message.what) {
                    case DELAY_SELECT_MOLD_RENDERER:
                        // A null targetMold, as when only empty-space double taps have been sent,
                        // skips the selection.
                        if (targetMold != null) {
                            // Selects by mold id in SELECTED mode, then tells the app which mold
                            // was selected.
                            grid.selectMold(targetMold.getMoldId(), EditMode.SELECTED);
                            if (container.fuzelApp != null) {
                                container.fuzelApp.onMoldSelected(targetMold.getMoldId());
                            }
                        }
                        break;
                    case DELAY_NOTIFY_EMPTY_PHOTO_SELECTED:
                        grid.clearSelection();
                        container.fuzelApp.onSelectionCleared();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
