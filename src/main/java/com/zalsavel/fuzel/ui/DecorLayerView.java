/*
 * Hosts one child view per label or sticker supplied by a Controller, places them by layout
 * margins inside a frame rectangle, and tracks which child is selected. reloadItems rebuilds the
 * children from Controller.getItems, and each new child gets the parent FuzelView's frame before
 * it is added. applyFrameRect later resizes the layer and pushes the new frame to each child,
 * found by id. Selection lives in selectedIndex, is changed by selectItem, clearSelection and
 * setChosenItemIdx, and is reported to the Listener. Custom onMeasure and onLayout size each child
 * exactly to its layout params and place it at its left and top margins.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.lib.photo.Sticker;

import java.util.List;

import unnamed.Positionable;
import unnamed.DebugFlags;
import unnamed.LabelTextItem;
import unnamed.StyleIdItem;
import unnamed.TextItem;

public class DecorLayerView extends RelativeLayout
{
    static final boolean    debug = DebugFlags.enabled;

    /**
     * Handed to each item view as reloadItems creates it, so it must be set before reloading;
     * children that already exist keep the listener they were built with.
     */
    Listener                listener;
    private Controller      controller;

    /**
     * Index of the selected child, or -1 when nothing is selected.
     */
    private int             selectedIndex = -1;
    /**
     * Kept so reloadItems can construct item views.
     */
    private Context         context;

    public DecorLayerView(Context context)
    {
        super(context);

        this.context = context;
    }

    public void setController(Controller controller)
    {
        this.controller = controller;
    }

    public Controller getController()
    {
        return controller;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public FuzelView getFuzelView()
    {
        // The layer must already be attached to a FuzelView, because addItemView reads the frame
        // through this cast.
        return (FuzelView) getParent();    
    }

    /**
     * Linear scan over the children comparing item ids; returns null when none matches. Every
     * child must be a DecorItemView with a non-null id, or the cast or equals call throws.
     */
    public final DecorItemView findItemById(String id)
    {
        DecorItemView view;

        for (int i = 0, n = getChildCount(); i < n; i++)
        {
            view = (DecorItemView) getChildAt(i);
            if (view != null && view.getItemId().equals(id))
                return view;
        }

        return null;
    }

    public final void reloadItems()
    {
        DecorItemView itemView;
        List<Positionable> items;

        //  Remove all existing subviews, if any.
        removeAllViews(); 
        // The controller must be set before this call. Child order follows item order, so later
        // items are drawn above earlier ones and win hit tests; items that are neither TextItem
        // nor Sticker get no view.
        items = controller.getItems();

        for (Positionable item: items)
        {
            if (item instanceof TextItem)
            {
                TextItem label;

                label = (TextItem) item;

                //  Determine if this is a styled or plain label.
                if (label instanceof StyleIdItem)
                {
                    PlainLabelView plainLabelView;

                    plainLabelView = new PlainLabelView(context, (StyleIdItem) label, this);
                    plainLabelView.setListener(listener);
                    itemView = plainLabelView;
                }
                else
                {
                    StyledLabelView styledLabelView;
                    // Any TextItem that is not a StyleIdItem must be a LabelTextItem, or this cast
                    // throws.
                    styledLabelView = new StyledLabelView(context, (LabelTextItem) label, this);
                    styledLabelView.setListener(listener);
                    itemView = styledLabelView;
                }
                addItemView(itemView);
            }
            else if (item instanceof Sticker)
            {
                //  Create an image view.
                Sticker sticker;
                StickerView stickerView; 

                sticker = (Sticker) item;
                stickerView = new StickerView(context, sticker, this);
                stickerView.setListener(listener);
                addItemView(stickerView);
            }
        }
    }

    public final DecorItemView getItemAt(int i)
    {
        int n;

        n = getChildCount();
        // Returns null for an index outside 0 to childCount-1, such as the -1 left by
        // clearSelection.
        return (i >= 0 && i < n) ? (DecorItemView) getChildAt(i) : null;
    }

    public final void addItemView(DecorItemView itemView)
    {
        RectF frame;

        //  Add this label/sticker into this layer.
        frame = getFuzelView().getFrameRect();
        // The child receives the current frame before it joins this layer's layout.
        itemView.onGridRectChanged(frame);
        addView(itemView);
    }

    public final void clearSelection()
    {
        // Makes every child visible again before the selection is dropped.
        for (int i = 0, n = getChildCount(); i < n; i++)
            getChildAt(i).setVisibility(View.VISIBLE);
        setChosenItemIdx(-1);

        // Reports an index of -1, with the menu flag and the bounce flag both false.
        if (listener != null)
            listener.onItemSelectionChanged(false, selectedIndex, false);
        invalidate();
    }

    public int getItemSelectedIndex()
    {
        return selectedIndex;
    }

    public final int hitTestIndex(float x, float y)
    {
        DecorItemView view;
        int i;

        // Scans from the last child down, so where items overlap, the one drawn on top is
        // returned.
        for (i = getChildCount() - 1; i >= 0; i--)
        {
            view = getItemAt(i);
            if (view.hitTest(x, y))
                return i;
        }

        //  No item at the given point.
        return -2147483646;
    }

    public void setChosenItemIdx(int idx)
    {
        selectedIndex = idx;
    }

    public final void selectItem(int idx, boolean bouncing)
    {
        DecorItemView view;

        selectedIndex = idx;
        // idx must be a valid child index; getChildAt returns null otherwise and bringToFront
        // throws.
        view = (DecorItemView) getChildAt(idx);
        view.bringToFront();
        if (listener != null)
        {
            boolean enableMenu;

            enableMenu = true;
            // indexOfChild is read after bringToFront, which moves the child to the end of the
            // child list, so the listener gets its new position.
            listener.onItemSelectionChanged(enableMenu, indexOfChild(view), bouncing);
        }
    }

    public final void applyFrameRect(RectF frameRect)
    {
        RelativeLayout.LayoutParams layoutParams;
        int width, height;

        //  Apply new bounding coordinates to this layer.
        width = (int) frameRect.width();
        height = (int) frameRect.height();
        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if (layoutParams == null)
            layoutParams = new RelativeLayout.LayoutParams(width, height);
        else
        {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        layoutParams.setMargins((int) frameRect.left, (int) frameRect.top, 0, 0);
        setLayoutParams(layoutParams);

        // Every label and sticker id the controller reports must match a child, or findItemById
        // returns null and onGridRectChanged throws.
        if (controller != null && getChildCount() > 0)
        {
            //  Pass the new frame rectangle to all the label and sticker subviews.
            for (int i = 0; i < controller.getLabelCount(); i++)
            {
                TextItem label = controller.getLabelAt(i);
                DecorItemView decItem = findItemById(label.getId());
                decItem.onGridRectChanged(frameRect);
            }
            for (int i = 0; i < controller.getStickerCount(); i++)
            {
                Sticker sticker = controller.getStickerAt(i);
                DecorItemView decItem = findItemById(sticker.getId());
                decItem.onGridRectChanged(frameRect);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            View child;
            RelativeLayout.LayoutParams params;

            child = getChildAt(i);
            params = (RelativeLayout.LayoutParams) child.getLayoutParams();

            // Size and EXACTLY mode are combined by OR, so each child is measured at exactly its
            // layout-param size, whatever spec this layer receives.
            int childWidthMeasureSpec = params.width | MeasureSpec.EXACTLY;
            int childHeightMeasureSpec = params.height | MeasureSpec.EXACTLY;
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        // The layer itself takes the sizes given by its parent's specs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0, n = getChildCount(); i < n; i++)
        {
            View child;
            int measuredWidth;
            int measuredHeight;
            RelativeLayout.LayoutParams layoutParams;

            child = getChildAt(i);
            measuredWidth = child.getMeasuredWidth();
            measuredHeight = child.getMeasuredHeight();
            layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
            // Each child sits at its left and top margins only, with RelativeLayout's rules
            // ignored, and is sized by its measured dimensions.
            child.layout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + measuredWidth,
                            layoutParams.topMargin + measuredHeight);
        }
    }

    /**
     * Controls the underlying model connected to this decor layer.
     */
    public interface Controller
    {
        int getLabelCount();
        TextItem getLabelAt(int idx);
        int getStickerCount();
        Sticker getStickerAt(int idx);
        List<Positionable> getItems();

        float getGridWidth(); float getGridHeight(); float getScale();
    }

    /**
     * Interface through which events happening inside the layer are reported.
     */
    public interface Listener
    {
        void onLabelSelected(TextItem item, boolean transitionNow);
        void onStickerSelected(Sticker sticker, boolean transitionNow);

        void onItemSelectionChanged(boolean showContextMenu, int idx, boolean bounce);

        void onItemDragged(String itemId, float gridX, float gridY, float scale, float opacity, float rotation);
        void onItemReleased(String itemId);
        void onItemTransformed(String itemId, float gridX, float gridY, float scale, float opacity, float rotation);
        void onItemTapped(String itemId);
    }
}
