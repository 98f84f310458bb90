/*
 * Shows a loaded image as a copy of the top part of its bitmap, with rounded corners. When a
 * bitmap entry arrives, it first decides whether to release the entry held so far. It then draws
 * the top rows of the new bitmap into a shorter bitmap through a rounded-rectangle clip and
 * displays that copy. It keeps the uncropped entry for the next comparison and then notifies any
 * listener.
 */
package com.zalsavel.fuzel.screens.account.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.zalsavel.common.components.NABImageView;

import unnamed.BitmapEntry;
import unnamed.SizeF;

public class RoundedPackImageView extends NABImageView {

    public RoundedPackImageView(final Context context) {
        super(context);
    }

    public RoundedPackImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedPackImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null loadedEntry clears the view: data stays null, so setImageBitmap(null) runs and entry
     * becomes null.
     */
    @Override
    public final void onBitmapEntryLoaded(final String uri, final int index, final SizeF size, final BitmapEntry loadedEntry) {
        Log.d("RoundedPackImageView", "onBitmapLoaded() for " + this.getContextTag());
        // The old entry is released when the view is cleared or a different entry with a different
        // bitmap arrives; reloading the same bitmap keeps it.
        if (entry != null && (loadedEntry == null || (loadedEntry != entry && loadedEntry.bitmap != entry.bitmap))) {
            // This happens before entry is overwritten below, so the release acts on the previous
            // entry.
            recycleEntry();
        }
        Bitmap data = null;
        if (loadedEntry != null) {
            final Bitmap oldBitmap = loadedEntry.bitmap;
            final int newWidth = oldBitmap.getWidth();
            // Keep only the upper part of the source image
            final float ratio = 0.6851852f;
            // The new bitmap keeps the source width and config, and its height is truncated to an
            // int. For example, a 400x540 source gives 0.6851852 * 540 = 370.000008, so the copy
            // is 400x370.
            data = Bitmap.createBitmap(newWidth, (int) (ratio * oldBitmap.getHeight()), oldBitmap.getConfig());
            final Rect rect = new Rect(0, 0, data.getWidth(), data.getHeight());
            final RectF rectF = new RectF(rect);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            final Canvas canvas = new Canvas(data);
            final Path path = new Path();
            // The corner radius is 10 px on both axes, in bitmap pixels rather than dp.
            path.addRoundRect(rectF, 10, 10, Path.Direction.CW);
            canvas.clipPath(path);
            // Using the same rect as source and destination copies the top-left region pixel for
            // pixel, with no scaling, so the lower part of the source is dropped.
            canvas.drawBitmap(oldBitmap, rect, rect, paint);
        }
        this.setImageBitmap(data);
        // entry holds the original entry, not the cropped copy, so the next load compares against
        // the source bitmap.
        this.entry = loadedEntry;
        if (this.onBitmapLoadedListener != null) this.onBitmapLoadedListener.onBitmapLoaded(this, uri);
    }
}
