/*
 * Base view for an item placed on a DecorLayerView. Each instance takes a distinct serial from a
 * shared counter, holds its bitmap entry and a weak link to its loading task, and draws through
 * the subclass's drawContent. The four-argument hitTest applies one scale, drag and rotation step
 * to the layout params, keeps targetRect and the pivot in step, and reports the item's centre
 * relative to the grid to the listener. layerView, targetRect and center must be set before
 * transforms or size requests run.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;

import java.lang.ref.WeakReference;

import unnamed.AnimationTarget;
import unnamed.BitmapContext;
import unnamed.BitmapEntry;
import unnamed.CacheKey;
import unnamed.Positionable;
import unnamed.DebugConfig;
import unnamed.RenderListener;
import unnamed.TouchUtils;
import unnamed.ItemHandler;
import unnamed.PhotoHolder;
import unnamed.SizeF;
import unnamed.ThumbnailSizer;
import unnamed.ViewCallback;

/**
 * Represents an item bound to a {@link com.zalsavel.fuzel.ui.DecorLayerView} instance.
 * <p/>
 * Each item gets a serial ID.
 */
public abstract class DecorItemView extends View implements BitmapContext, ItemHandler {

    // ~==============[ DEBUG ]==============~

    private static final boolean DEBUG_ENABLED = DebugConfig.debugEnabled;

    // ~==============[ VIEW ]==============~

    /* ANIMATION */

    protected AnimationTarget handlerCallback;
    protected DecorLayerView.Listener listener;

    /* CALLBACK */
    protected ViewCallback renderOneShotCallback;
    protected ViewCallback bitmapLoadedCallback;

    /* POSITION AND SHAPE */

    protected int offsetX, offsetY;
    /** Relative location */
    protected Point center;

    /* RENDERING */

    protected Paint paint;
    protected int state = 0;
    protected boolean locked = false;
    /**
     * Weak, so the item doesn't keep a finished task alive; getImageTask returns null once the
     * task is collected.
     */
    protected WeakReference<PhotoHolder> imageTaskRef;
    /**
     * defaultTag runs during construction, before any subclass field is assigned, so overrides
     * must not depend on their own fields.
     */
    protected String tag = defaultTag();
    protected int itemSerial;
    /**
     * Filled by computeRequestSize and read back by getRequestBitmapSize.
     */
    protected double requestWidth, requestHeight;

    // ~==============[ BITMAP ]==============~

    protected BitmapEntry entry;

    // ~==============[ OTHERS ]==============~

    protected DecorLayerView layerView;
    /**
     * Layout-space bounds kept in step by the transform hitTest; the two-argument hitTest returns
     * false while it is null.
     */
    protected Rect targetRect;

    // ~==============[ CONSTRUCTOR ]==============~

    public DecorItemView(Context context) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // getAndIncrement hands each instance its own serial, which getContextId reports.
        this.itemSerial = RenderListener.idCounter.getAndIncrement();
    }

    // ~==============[ PUBLIC METHODS ]==============~

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setHandlerCallback(AnimationTarget callback) {
        this.handlerCallback = callback;
    }

    public void setListener(DecorLayerView.Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the view callback used for one-shot rendering.
     * @param callback callback
     */
    public void setRenderOneShotCallback(ViewCallback callback) {
        this.renderOneShotCallback = callback;
    }

    // ~==============[ PROTECTED TOOLS ]==============~

    protected FuzelView getFuzelView() {
        // Requires layerView to be set; every grid helper below goes through it.
        return layerView.getFuzelView();
    }

    protected RectF getGridRect() {
        return getFuzelView().getGridRect();
    }

    protected SizeF getGridModelSize() {
        float w = layerView.getController().getGridWidth();
        float h = layerView.getController().getGridHeight();
        return new SizeF(w, h);
    }

    // ~==============[ TRANSFORMATIONS ]==============~

    @Override
    public final boolean hitTest(float initialScale, float radians, float xPxl, float yPxl) {
        // Scales about the centre: params of 100x80 with initialScale 1.2 become 120x96, so the
        // margins move back by 10 and 8 to keep the centre in place.
        float scale = getFuzelView().scale;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        float newWidth = params.width * initialScale;
        float newHeight = params.height * initialScale;
        float deltaWidth = (newWidth - params.width) / 2f;
        float deltaHeight = (newHeight - params.height) / 2f;

        // The screen drag is divided by the view scale to get layout units: offsetX 50, a drag of
        // 30 and scale 2 give 50 - 10 + 15 = 55.
        offsetX = (int)(offsetX - deltaWidth + (xPxl / scale));
        offsetY = (int)(offsetY - deltaHeight + (yPxl / scale));

        params.width = (int)newWidth;
        params.height = (int)newHeight;
        params.setMargins(offsetX, offsetY, 0, 0);
        setLayoutParams(params);

        targetRect.set(offsetX, offsetY, offsetX + params.width, offsetY + params.height);
        // Centre and pivot sit at the middle of the new size, so rotation turns about it.
        center.coordX = newWidth * 0.5f;
        center.coordY = newHeight * 0.5f;
        setPivotX((float) center.coordX);
        setPivotY((float) center.coordY);

        // The radians value is added directly onto the current rotation value.
        setRotation(getRotation() + radians);

        if (listener != null) {
            float gridScale = layerView.getController().getScale();
            RectF gridRect = getGridRect();
            // Centre relative to the grid, in grid units: offsetX 55, grid left 15, width 120 and
            // grid scale 2 give (60 + 40) / 2 = 50.
            float cx = (newWidth * 0.5f + ((float)offsetX - gridRect.left)) / gridScale;
            float cy = ((float)offsetY - gridRect.top + newHeight * 0.5f) / gridScale;
            Point relativeCenter = new Point(cx, cy);
            String cid = getItemId();
            if (cid != null) {
                // A StickerView reports a transform and any other item a drag; an item with no id
                // reports nothing.
                if (this instanceof StickerView) {
                    listener.onItemTransformed(cid,
                            (float) relativeCenter.coordX, (float) relativeCenter.coordY,
                            initialScale, initialScale, getRotation());
                } else {
                    listener.onItemDragged(cid,
                            (float) relativeCenter.coordX, (float) relativeCenter.coordY,
                            initialScale, initialScale, getRotation());
                }
            }
        }
        if (handlerCallback != null) {
            handlerCallback.refresh();
        }
        // Always reports a hit.
        return true;
    }

    /**
     * Refreshes the item when a grid rect is given.
     * @see #refreshGrid()
     * @param gridRect Grid rect
     */
    public final void onGridRectChanged(RectF gridRect) {
        // A null grid rect is ignored.
        if (gridRect != null) {
            refreshGrid();
        }
    }

    // ~==============[ DEFAULTS ]==============~

    public boolean hitTest(float touchX, float touchY) {
        // Tests the point against targetRect rotated about its own centre by the view's rotation.
        return targetRect != null &&
                TouchUtils.isPointInRotatedRect(targetRect, touchX, touchY,
                        getRotation(), targetRect.centerX(), targetRect.centerY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    public Point getCenter() {
        return center;
    }

    // ~=============[ HELPER ]==============~

    /**
     * Return a copy of the visible rect
     */
    @Override
    public Rect getTargetVisibleRect() {
        // Returns a copy, so callers can't change targetRect.
        return new Rect(targetRect);
    }

    @Override
    public final void resetState() {
        setVisibility(GONE);
        invalidate();
    }

    @Override
    public final void releaseEntry() {
        if (entry != null) {
            // The entry is recycled but still referenced, so getEntry and getBitmapRef keep
            // returning it.
            entry.recycle();
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public PhotoHolder getImageTask() {
        return imageTaskRef != null ? imageTaskRef.get() : null;
    }

    @Override
    public void setImageTask(PhotoHolder imageTask) {
        this.imageTaskRef = new WeakReference<PhotoHolder>(imageTask);
    }

    @Override
    public final void detachTask(PhotoHolder holder) {
        // Clears only when the holder is the current one, so an older task that finishes late
        // can't detach a newer one.
        if (getImageTask() == holder) {
            imageTaskRef = null;
        }
    }

    public void computeRequestSize(double width, double height) {
        // Fits the requested size within the layer's measured area; before layout that area is
        // 0x0.
        float w = layerView.getMeasuredWidth();
        float h = layerView.getMeasuredHeight();

        RectF dstRect = new RectF(0f, 0f, w, h);
        SizeF size = ThumbnailSizer.fitWithinArea(width, height, dstRect);
        requestWidth = size.width;
        requestHeight = size.height;
    }

    public SizeF getRequestBitmapSize() {
        if (DEBUG_ENABLED) Crashlytics.log(Log.DEBUG, "DecorItemView",
                "Requested size: " + requestWidth + ", " + requestHeight);
        return new SizeF(requestWidth, requestHeight);
    }

    @Override
    public CacheKey getBitmapRef() {
        return entry != null ? entry.cacheKey : null;
    }

    @Override
    public String getContextTag() {
        return "DecorItemView";
    }

    @Override
    public int getContextId() {
        return itemSerial;
    }

    @Override
    public BitmapEntry getEntry() {
        return entry;
    }

    // ~=============[ ABSTRACTS ]==============~

    public abstract void drawContent(Canvas canvas);
    protected abstract void refreshGrid();
    public abstract String defaultTag();
    public abstract int getItemAID();

    // ~=============[ INTERFACES ]==============~

    public void setBitmapLoadedCallback(ViewCallback callback) {
        this.bitmapLoadedCallback = callback;
    }

    protected final void notifyBitmapLoaded() {
        if (bitmapLoadedCallback != null) {
            bitmapLoadedCallback.onComplete(this);
            // callback should be used once only
            bitmapLoadedCallback = null;
        }
    }

    // ~=================[ MODEL ]====================~

    public abstract Positionable getItemData();

    @Override
    public abstract String getItemId();

}
