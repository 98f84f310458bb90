package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.lib.photo.thumbnails.FrameLayerThumbnail;

import java.lang.ref.WeakReference;

import unnamed.AppGlobals;
import unnamed.BitmapContext;
import unnamed.BitmapEntry;
import unnamed.CacheKey;
import unnamed.DebugFlags;
import unnamed.RenderListener;
import unnamed.Frame;
import unnamed.MemoryUtils;
import unnamed.PhotoHolder;
import unnamed.PhotoRenderer;
import unnamed.SizeF;
import unnamed.ViewCallback;

/**
 * A view that draws the bitmap in a frame layer.
 */
public class FrameView extends ImageView implements BitmapContext
{
    private static final boolean    debug = DebugFlags.enabled;

    /**
     * Object that provides outside context for this object.
     */
    protected Controller        controller;
    /**
     * Object that is notified on specific events happening inside this object.
     */
    protected Callback          listener;

    /**
     * Layer to which this view is associated.
     */
    public FrameLayerThumbnail   layer;
    /**
     * Bounding frame of this view.
     */
    private RectF          frameRect;
    /**
     * Content area drawn within the frame.
     */
    private RectF          contentRect;
    /**
     * Paint style used in drawing this bitmap.
     */
    protected Paint             paint;
    private PhotoRenderer       renderer;
    /**
     * Bitmap to draw, if not null. Otherwise, this is supposed to wait for the logic code to
     * send this view the bitmap asynchronously.
     */
    protected Bitmap            bitmap;
    /**
     * Width of this display.
     */
    protected double            width;
    /**
     * Height of this display.
     */
    protected double            height;
    /**
     * Indicates if this view is to be drawn beneath the frame.
     */
    private boolean             belowFrame = false;

    /**
     * Callback receiver implemented in logic-land for this task
     */
    private WeakReference<PhotoHolder> imageTaskRef;
    /**
     * General callback for loading in images.
     */
    private ViewCallback        oneShotCallback;

    /**
     * Reference to a bitmap entry in the cache system.
     */
    protected BitmapEntry        entry;
    /**
     * Context for this instance.
     */
    protected  int                  contextId;

    //  Optimization objects.
    /**
     * Source region to copy from within the actual bitmap.
     */
    private Rect                srcRect;
    /**
     * Destination rectangle to paint on.
     */
    private Rect                dstRect;

    /**
     * View that this belongs to.
     */
    protected FuzelView         fuzelView;

    public void setBelowFrame(boolean flag)
    {
        belowFrame = flag;
    }

    public FrameView(Context context)
    {
        super(context);
        init();
    }

    public FrameView(Context context, FuzelView fuzelView)
    {
        super(context);
        this.fuzelView = fuzelView;
        init();
    }

    public interface Controller
    {
    }

    public interface Callback
    {
        void onBitmapLoaded();
    }

    private void init()
    {
        //  Create and initialize the paint object we'll use to draw this view.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG |  Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // Drawn from a shared atomic counter, so each instance gets a distinct id.
        contextId = RenderListener.idCounter.getAndIncrement();

        {
            PhotoRenderer.RendererBuilder builder;

            builder =  new PhotoRenderer.RendererBuilder();
            // The renderer shares this paint, so any change to it also affects renderer drawing.
            builder.paint = paint;
            renderer = builder.build();
        }
    }

    public void setController(Controller controller)
    {
        this.controller = controller;
    }

    public void setListener(Callback listener)
    {
        this.listener = listener;
    }

    @Override
    public PhotoHolder getImageTask()
    {
        // A weak reference does not keep the task alive; this returns null once the task is
        // collected.
        return (imageTaskRef != null) ? imageTaskRef.get() : null;
    }

    @Override
    public void setImageTask(PhotoHolder task)
    {
        imageTaskRef = new WeakReference<>(task);
    }

    @Override
    public final void detachTask(PhotoHolder task)
    {
        // Clears only if the given task is still the current one, so a stale task cannot detach a
        // newer one.
        if (getImageTask() == task)
            imageTaskRef = null;
    }

    @Override
    public final void onBitmapEntryLoaded(String filename, int exifDegrees,
                                      SizeF origBounds, BitmapEntry bitmap)
    {
        // Stored even when null. A null entry clears the bitmap and redraws without notifying the
        // listener.
        entry = bitmap;

        //  Copy the bitmap reference to use faster field references in subsequent methods.
        if (bitmap != null)
        {
            this.bitmap = bitmap.bitmap;
            if (listener != null)
                listener.onBitmapLoaded();
        }
        else
            this.bitmap = null;
        invalidate();
    }

    @Override
    public final void onLoadFailed(String url, int file, Throwable exc)
    {
    }

    public void setOneShotCallback(ViewCallback callback)
    {
        oneShotCallback = callback;
    }

    /**
     * Truncates to whole pixels; for example, left 10.6 and right 110.2 give width 99. The width
     * and height are kept for getRequestBitmapSize.
     */
    public final void setBoundsRect(float left, float top, float right, float bottom)
    {
        RelativeLayout.LayoutParams layoutParams;
        int width, height;

        //  Update the layout params to reflect this layer's frame rect.
        width = (int) (right - left);
        height = (int) (bottom - top);

        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        if (layoutParams == null)
            layoutParams = new RelativeLayout.LayoutParams(width, height);
        else
        {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        layoutParams.setMargins((int) left, (int) top, 0, 0);
        setLayoutParams(layoutParams);

        this.width = width;
        this.height = height;
    }

    public void setLayoutAttrs(RectF frameRect, RectF contentRect)
    {
        // The rectangles are kept by reference, so later changes to the caller's objects change
        // what onDraw uses.
        this.frameRect = frameRect;
        this.contentRect = contentRect;

        setBoundsRect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Nothing is drawn until a bitmap arrives. A recycled bitmap is skipped because drawing it
        // throws.
        if (bitmap == null || bitmap.isRecycled())
            return;

        canvas.save();
        // This path requires layer to be set. Below-frame views check the leading nine-piece and
        // above-frame views check the trailing one.
        if ((belowFrame && layer.getLayer().hasLeadingNinePiece()) ||
                (!belowFrame && layer.getLayer().hasTrailingNinePiece()))
        {
            SizeF elemDims, itemDims;
            Frame frame2;
            int ordinal;

            elemDims = getRequestBitmapSize();

            // Rounds to whole pixels; for example, 99.6 x 50.4 becomes 100 x 50.
            itemDims = new SizeF((int) Math.round(elemDims.width), (int) Math.round(elemDims.height));

            frame2 = layer.getLayer();
            // Below-frame views draw from piece 0. Above-frame views start after the photo layer;
            // for example, photoLayerIndex 2 gives 3.
            ordinal = belowFrame ? 0 : (frame2.photoLayerIndex + 1);

            renderer.bitmap = bitmap;

            PhotoRenderer.drawItem(frame2, ordinal, renderer, canvas, itemDims, contentRect,
                                    layer.getMargin());

            if (frame2.changeableBackground && layer.getFill() != null)
            {
                Point point;

                // Offset of the content area within the frame, used to place the background fill.
                point = new Point(contentRect.left - frameRect.left, contentRect.top - frameRect.top);

                PhotoRenderer.drawBackground(canvas, itemDims, point, layer.getFill(),
                        layer.getBitmap());
            }
        }
        else
        {
            //  Fill frame with stretched version of the image.
            if (srcRect == null)
                srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            else
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

            {
                ViewGroup.LayoutParams layoutParams;

                layoutParams = getLayoutParams();

                if (dstRect == null)
                    dstRect = new Rect(0, 0, layoutParams.width, layoutParams.height);
                else
                    dstRect.set(0, 0, layoutParams.width, layoutParams.height);
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
        }
        canvas.restore();
    }

    /**
     * Releases the current bitmap held by this view.
     */
    @Override
    public final void releaseEntry()
    {
        if (debug)
            Crashlytics.log(Log.DEBUG, "FrameView", "Destroy-ing FrameView...");

        // The entry and bitmap fields are not cleared here.
        if (entry != null)
            entry.recycle();
    }

    @Override
    public int getContextId()
    {
        return contextId;
    }

    /**
     * Without a frame rectangle, the view size is used as is. Otherwise, when the view area
     * reaches the frame area, the size is scaled down to that area while keeping the aspect ratio.
     * Example: a 200x100 view with a 100x100 frame gives scale sqrt(0.5), which is about 141.4 x
     * 70.7.
     */
    public SizeF getRequestBitmapSize()
    {
        double w, h;

        w = width;
        h = height;

        if (frameRect == null)
        {
            //  Use the bounds of the view.
            return new SizeF(w, h);
        }
        else
        {
            float frameW, frameH;
            double maxArea;

            frameW = frameRect.width();
            frameH = frameRect.height();

            maxArea = (frameW * frameH);

            //  On a low memory device, scale the required size.
            if (MemoryUtils.getTotalMemoryMb(AppGlobals.appContext) < 1000)
                maxArea /= 1.00d;

            //  If we're less than this amount, the view's frame will be a better way to measure
            //  what we need to load in.
            if ((w * h) < maxArea)
                return new SizeF(w, h);
            else
            {
                //  Scale down the source size so that its uses all of target area.
                double scale;

                scale = Math.sqrt(maxArea / (w * h));
                return new SizeF(w * scale, h * scale);
            }
        }
    }

    @Override
    public CacheKey getBitmapRef()
    {
        // null until a bitmap entry has been delivered.
        return (entry != null) ? entry.cacheKey : null;
    }

    @Override
    public BitmapEntry getEntry()
    {
        return entry;
    }

    @Override
    public String getContextTag()
    {
        return "FrameView";
    }

    public RectF getContentRect()
    {
        return contentRect;
    }

    public RectF getFrameRect()
    {
        return frameRect;
    }
}
