/*
 * Stacks five full-size child layers (frame-below, grid, border overlay, frame-above, decor) in
 * one RelativeLayout, then sizes and places them from a PhotoBounds so a fuzel fits the
 * container's placeholder. setLayoutAttributes computes fitScale from the inner rect and places
 * this view by its margins. It then passes the scaled outer rect to the grid and the scaled inner
 * rect to the frame and decor layers. The rect getters reuse the same attributes and fitScale and
 * return null until that has run. setAdapter hands one presenter to every layer and links the
 * presenter back to this view; it must come before setLayoutAttributes, which asks the presenter
 * for the current frame.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;

import unnamed.AspectRatio;
import unnamed.CanvasMode;
import unnamed.DebugConfig;
import unnamed.Frame;
import unnamed.FuzelCanvasPresenter;
import unnamed.LabelGeometry;
import unnamed.PhotoBounds;
import unnamed.RectUtils;

/**
 * Hosts the frame, grid, border and decor layers of a fuzel.
 */
public class FuzelView extends RelativeLayout
{
    /**
     * Read once when the class loads; when true, destroy writes a debug line to the crash-report
     * log.
     */
    private static final boolean debug = DebugConfig.debugEnabled;

    /**
     * The parent container, used to get the placeholder rect.
     */
    private FuzelContainer container;

    /**
     * The scale for this FuzelView to fit the current
     * width,height of placeholder in its container.
     */
    private float fitScale = 1.f;
        /**
         * Scale applied to this view through setScaleX and setScaleY; setLayoutAttributes resets
         * it to 1 and puts the pivot at the top-left corner.
         */
        public float scale = 1.f;

    /**
     * The pixel coord layout params in full image fuzel container space.
     */
    private PhotoBounds layoutAttributes;

    /**
     * Current state of the canvas.
     */
    private CanvasMode state;

    /**
     * Grid layer; it is also the controller of borderOverlay, the source of the selected mold and
     * the source of the border rect.
     */
    public GridView gridView;

    public DecorLayerView decorLayerView;

    /**
     * Presenter shared by every layer; it must be non-null before setLayoutAttributes runs,
     * because that method reads its current frame.
     */
    public FuzelCanvasPresenter adapter;
    /**
     * The canvas drawing layer.
     */
    protected FuzelCanvasView canvasView;

    protected FrameAboveView frameAbove;

    protected FrameBelowView frameBelow;


    private Listener listener;

    /**
     * Scaled touch slop of the device.
     */
    static float touchSlop;

    /**
     * Drawn between the grid and frame-above layers, and resized to the grid view's layout params
     * on every setLayoutAttributes call.
     */
    protected BorderOverlay borderOverlay;

    public FuzelView(Context context, FuzelContainer container)
    {
        super(context);

        setId(R.id.fuzel_view);
        this.container = container;
        this.frameBelow = new FrameBelowView(context, this);
        this.gridView = new GridView(context, this);
        this.decorLayerView = new DecorLayerView(context);
        this.frameAbove = new FrameAboveView(context, this);
        this.borderOverlay = new BorderOverlay(context);


        // Each layer gets its own MATCH_PARENT params object, so a later change to one child's
        // params does not move another. Children added later draw above earlier ones, giving the
        // bottom-to-top order frame-below, grid, border overlay, frame-above, decor.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT);
        FuzelView.this.addView(this.frameBelow, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT);
        FuzelView.this.addView(this.gridView, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT);
        FuzelView.this.addView(this.borderOverlay, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT);
        FuzelView.this.addView(this.frameAbove, params);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT);
        FuzelView.this.addView(this.decorLayerView, params);

        // The border overlay takes its commands from the grid view, not from the presenter.
        this.borderOverlay.setController(this.gridView);

        // The field is static, so each new FuzelView overwrites it with its own context's scaled
        // slop, and all instances share the latest value.
        FuzelView.touchSlop = (float)ViewConfiguration.get(context).getScaledTouchSlop();

        // With no background drawable, this container paints nothing beneath its layers.
        this.setBackground(null);
    }

    public CanvasMode getState()
    {
        return this.state;
    }

    /**
     * Releases the resources held by the child views when this view is discarded.
     */
    public final void destroy()
    {
        if(debug)
            Crashlytics.log(Log.DEBUG, "FuzelView", "Destroy-ing FuzelView...");

        // Only the layers' entries are released; every child stays attached to this view.
        if(this.gridView != null)
            this.gridView.releaseEntry();

        if(this.frameBelow != null)
            this.frameBelow.releaseEntry();
        if(this.frameAbove != null)
            this.frameAbove.releaseEntry();

        if(this.decorLayerView != null)
        {
            DecorLayerView decorLayerView = this.decorLayerView;
            if(DecorLayerView.debug)
                Crashlytics.log(Log.DEBUG, "DecorLayerView", "Destroy-ing DecorLayerView...");

            // Only children that are DecorItemView release entries, and other children are
            // skipped; reading the count once is fine because the loop removes nothing.
            final int count = decorLayerView.getChildCount();
            for(int i = 0 ; i < count ; i++)
            {
                View child = decorLayerView.getChildAt(i);
                if(child instanceof DecorItemView)
                {
                    ((DecorItemView)child).releaseEntry();
                }
            }
        }
    }

    /**
     * Passes the presenter to each layer that exists and links it back through its fuzelView
     * field. A null adapter only clears this field and leaves the layers' controllers and any
     * earlier back-link in place.
     */
    public void setAdapter(final FuzelCanvasPresenter adapter)
    {
        this.adapter = adapter;
        if(adapter != null)
        {
            if(this.gridView != null)
                this.gridView.setController(adapter);

            if(this.decorLayerView != null)
                this.decorLayerView.setController(adapter);

            if(this.frameAbove != null)
                this.frameAbove.setController(adapter);

            if(this.frameBelow != null)
                this.frameBelow.setController(adapter);

            if(this.canvasView != null)
            {
                this.canvasView.setController(adapter);
            }

            this.adapter.fuzelView = this;
        }
    }

    /**
     * Scales the inner rect by fitScale into this view's own coordinates and returns null before
     * setLayoutAttributes. Example: inner (10,20,110,120) with fitScale 2 gives (20,40,220,240).
     */
    public RectF getFrameRect()
    {
        RectF frameRect = null;
        final PhotoBounds attrs = this.layoutAttributes;
        if(attrs != null)
        {
            frameRect = RectUtils.scaleRect(attrs.innerRect, this.fitScale);
        }

        return frameRect;
    }

    /**
     * @return The frame rect of this FuzelView in FuzelContainer Coordinate system,
     * we do this by getting its layout params then add its leftMargin and topMargin.
     */
    public RectF getFrameRectFuzelContainerCoordinate()
    {
        RectF frameRect = null;
        final PhotoBounds attrs = this.layoutAttributes;
        final RelativeLayout.LayoutParams fvLp = (RelativeLayout.LayoutParams)this.getLayoutParams();
        // Gives null unless both attributes and layout params exist. The offsets are the left and
        // top margins that setLayoutAttributes set from the placeholder, so margins 50 and 30 turn
        // (20,40,220,240) into (70,70,270,270).
        if(attrs != null && fvLp != null)
        {
            frameRect = RectUtils.scaleRect(attrs.innerRect, this.fitScale);
            frameRect.offset(fvLp.leftMargin, fvLp.topMargin);
        }

        return frameRect;
    }

    /**
     * Same as getFrameRect but built from the outer rect, which is the rect the grid view is laid
     * out to.
     */
    public RectF getGridRect()
    {
        RectF gridRect = null;
        final PhotoBounds attrs = this.layoutAttributes;
        if(attrs != null)
        {
            gridRect = RectUtils.scaleRect(attrs.outerRect, this.fitScale);
        }

        return gridRect;
    }

    /**
     * @return The grid rect of this FuzelView in FuzelContainer Coordinate system,
     * we do this by getting its layout params then add its leftMargin and topMargin.
     */
    public RectF getGridRectFuzelContainerCoordinate()
    {
        RectF gridRect = null;
        final PhotoBounds attrs = this.layoutAttributes;
        final RelativeLayout.LayoutParams fvLp = (RelativeLayout.LayoutParams)this.getLayoutParams();
        // Like getFrameRectFuzelContainerCoordinate, but built from the outer rect.
        if(attrs != null && fvLp != null)
        {
            gridRect = RectUtils.scaleRect(attrs.outerRect, this.fitScale);
            gridRect.offset(fvLp.leftMargin, fvLp.topMargin);
        }

        return gridRect;
    }

    /**
     * Fits this view into the container's placeholder and lays out its layers.
     * @param attrs
     */
    public void setLayoutAttributes(PhotoBounds attrs)
    {
        this.layoutAttributes = attrs;

        // attrs must be non-null because it is dereferenced here. The inner rect's width and
        // height must each be at least one pixel after int truncation, since both are used as
        // divisors below.
        RectF minRect = this.layoutAttributes.innerRect;
        final float minRectLeft = minRect.left;
        final float minRectTop = minRect.top;
        final float minRectRight = minRect.right;
        final float minRectBottom = minRect.bottom;

        // The placeholder is fitted to the inner rect's aspect ratio in whole pixels, so the view
        // keeps the frame's proportions inside the container.
        RectF placeHolderRect = LabelGeometry.fitRectToMode(this.container.getFuzelPlaceHolderRect(),
                                                            new AspectRatio((int)(minRectRight - minRectLeft), (int)(minRectBottom - minRectTop)));
        // fitScale maps full-image pixels to view pixels, and min keeps both sides inside the
        // fitted rect. Example: inner 400x300 fitted to 800x600 gives min(2, 2) = 2; a fitted
        // 800x610 gives a height ratio near 2.03, which loses to the width ratio 2.
        this.fitScale = Math.min(placeHolderRect.width() / (int)(minRectRight - minRectLeft), placeHolderRect.height() / (int)(minRectBottom - minRectTop));

        RelativeLayout.LayoutParams fvLp = (RelativeLayout.LayoutParams)this.getLayoutParams();
        //For first time creation of FuzelView, newly created we have to set params
        if(fvLp == null)
        {
            fvLp = new RelativeLayout.LayoutParams((int)placeHolderRect.width(), (int)placeHolderRect.height());
        }
        else
        {
            fvLp.width = (int)placeHolderRect.width();
            fvLp.height = (int)placeHolderRect.height();
        }
        // Position is carried only by the left and top margins, which is why the
        // container-coordinate getters add exactly these two values.
        fvLp.setMargins((int)placeHolderRect.left, (int)placeHolderRect.top, 0, 0);
        this.setLayoutParams(fvLp);

        // Pivot at the top-left and scale back to 1, so scale left from earlier is cleared and any
        // later scaling keeps the top-left corner at the margin position.
        this.setPivotX(0f);
        this.setPivotY(0f);
        this.scale = 1f;
        this.setScaleX(this.scale);
        this.setScaleY(this.scale);

        final RectF gridRect = RectUtils.scaleRect(this.layoutAttributes.outerRect, this.fitScale);
        // The border overlay below is sized from the grid view's layout params as they stand after
        // this call, so keep this order.
        this.gridView.updateLayout(gridRect);

        ///////////////////////////// BORDER RECT FOR BORDER OVERLAY //////////////////////////////////////////////////////////////////
        BorderOverlay borderOverlay = this.borderOverlay;
        final RelativeLayout.LayoutParams gridViewParams = (RelativeLayout.LayoutParams)gridView.getLayoutParams();
        final RectF borderRect = new RectF(gridViewParams.leftMargin,
                                           gridViewParams.topMargin,
                                           gridViewParams.leftMargin + gridViewParams.width,
                                           gridViewParams.topMargin + gridViewParams.height);

        RelativeLayout.LayoutParams borderLp = (RelativeLayout.LayoutParams)borderOverlay.getLayoutParams();
        // The constructor added the overlay with params, so the fallback only guards against them
        // being absent.
        if(borderLp == null)
            borderLp = new RelativeLayout.LayoutParams(0, 0);

        borderLp.width = (int)borderRect.width();
        borderLp.height = (int)borderRect.height();
        borderLp.setMargins((int)borderRect.left, (int)borderRect.top, 0, 0);

        borderOverlay.setLayoutParams(borderLp);
        ///////////////////////////// BORDER RECT FOR BORDER OVERLAY //////////////////////////////////////////////////////////////////


        final RectF frameRect = RectUtils.scaleRect(this.layoutAttributes.innerRect, this.fitScale);

        //apply frame rect, scaled by document scale to the DVL;
        this.decorLayerView.applyFrameRect(frameRect);

        // Requires a non-null adapter.
        Frame frame = this.adapter.getCurrentFrame();
        if(frame != null)
        {
            // Frame-above gets bounds only if some layer index follows photoLayerIndex. Example:
            // with 3 layers, index 1 passes (1 < 2), while index 2 collapses frame-above to empty
            // bounds.
            if(frame.photoLayerIndex < frame.getLayerCount() - 1)
            {
                this.frameAbove.setLayoutAttrs(frameRect, gridRect);
            }
            else
            {
                this.frameAbove.setBoundsRect(0, 0, 0, 0);
            }

            // Frame-below is laid out whenever a frame exists.
            this.frameBelow.setLayoutAttrs(frameRect, gridRect);
        }
        else
        {
            // With no frame, both frame layers are collapsed to empty bounds.
            this.frameAbove.setBoundsRect(0, 0, 0, 0);
            this.frameBelow.setBoundsRect(0, 0, 0, 0);
        }
    }

    public DecorLayerView getDecorLayerView()
    {
        return this.decorLayerView;
    }

    public FrameView getFrameAbove()
    {
        return this.frameAbove;
    }

    public FrameView getFrameBelow()
    {
        return this.frameBelow;
    }

    public GridView getGridView()
    {
        return this.gridView;
    }

    public BorderOverlay getBorderOverlay()
    {
        return this.borderOverlay;
    }

    public FuzelCanvasView getCanvasView()
    {
        return this.canvasView;
    }

    /**
     * Returns null when there is no grid view; otherwise it returns whatever the grid reports as
     * selected.
     */
    public MoldView getCurrentSelectedMold()
    {
        return this.gridView == null ? null : this.gridView.getSelectedMoldView();
    }

    /**
     * Only clears the grid selection; unlike destroy, it releases nothing.
     */
    public final void recycle()
    {
        this.gridView.clearSelection();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public final void removeDecorItem(DecorItemView itemView)
    {
        DecorLayerView dlv = this.decorLayerView;
        if(dlv != null)
        {
            if(itemView != null)
            {
                // Only an item that is a child of this decor layer is removed and released.
                if(dlv.indexOfChild(itemView) != -1)
                {
                    dlv.removeView(itemView);

                    itemView.releaseEntry();
                }
            }

            // The listener is notified even when the item was not a child. LabelView items report
            // onItemReleased and all other items report onItemTapped, each with the item's id.
            DecorLayerView.Listener dvAdapter = dlv.listener;
            if(dvAdapter != null && itemView != null)
            {
                if(itemView instanceof LabelView)
                {
                    dvAdapter.onItemReleased(itemView.getItemId());
                }
                else
                {
                    dvAdapter.onItemTapped(itemView.getItemId());
                }
            }
        }
    }

    public FuzelCanvasPresenter getAdapter()
    {
        return this.adapter;
    }

    public interface Listener
    {
    }
}
