/*
 * Fades each bitmap in when animationEnabled is set: setImageBitmap shows the bitmap through a
 * BitmapDrawable at alpha 0, records the start time and posts a message to FadeHandler. Each
 * message raises the alpha in proportion to the elapsed time and posts the next, until
 * Constants.maxSize milliseconds have passed; then the alpha is fixed at 255 and the fade state is
 * cleared. The handler reaches the view through a WeakReference, so queued messages do not keep a
 * discarded view alive.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import unnamed.Constants;

/**
 * Fade-in image view.
 */
public class NABAnimImageView extends NABImageView {

    /** Use for Fade animation */
    static final class FadeHandler extends Handler {
        WeakReference<NABAnimImageView> viewRef;

        /**
         * Instantiates a new fade handler.
         *
         * @param imageView the image view
         */
        public FadeHandler(NABAnimImageView imageView) {
            viewRef = new WeakReference<NABAnimImageView>(imageView);
        }

        @Override
        public final void handleMessage(Message msg) {
            NABAnimImageView imageView = viewRef.get();
            // Messages that arrive after the view has been collected, or after the fade has ended,
            // do nothing.
            if (imageView != null && imageView.animating) {
                long now = System.currentTimeMillis();
                long delta = now - imageView.startTime; //delta

                // Alpha grows linearly with elapsed time; when delta is a quarter of
                // Constants.maxSize, alpha is (int)(0.25 * 255) = 63.
                if (delta <= Constants.maxSize) {
                    // apply alpha
                    int alpha = (int) (((float) delta / Constants.maxSize) * 255.0F); //calculate alpha value
                    imageView.drawable.setAlpha(alpha);

                    // The next frame is sent with no delay, so frames run as fast as the looper
                    // drains them.
                    imageView.scheduleFrame();
                } else {
                    imageView.drawable.setAlpha(255);
                    imageView.invalidate();
                    imageView.animating = false;
                    // Only the field is cleared; the view keeps showing the drawable set through
                    // super.setImageDrawable.
                    imageView.drawable = null;
                }
            }
        }
    }

    /** Handler for animation. */
    private FadeHandler handler;

    /** true if animating. */
    private boolean animating = false;

    /** The drawable. */
    private BitmapDrawable drawable;

    /** The start time. */
    private long startTime;

    /** true if animation is enabled. */
    public boolean animationEnabled = true;

    public NABAnimImageView(Context context) {
        super(context);
        initState();
    }

    public NABAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public NABAnimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState();
    }

    private void initState() {
        handler = new FadeHandler(this);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (animationEnabled) {
            //create fade animation;
            animating = true;
            startTime = System.currentTimeMillis();
            drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setAlpha(0);
            super.setImageDrawable(drawable);
            scheduleFrame();
        } else {
            // With animation off, the bitmap is shown at once and no messages are posted.
            super.setImageBitmap(bitmap);
        }

    }

    /**
     * Schedule frame.
     */
    private void scheduleFrame() {
        handler.sendMessage(Message.obtain());
    }
}
