/*
 * ImageView that acts as a bitmap target for the app's loading pipeline. A loader task is held
 * through a weak reference. A loaded BitmapEntry arrives in onBitmapEntryLoaded, which shows its
 * bitmap, keeps the entry and notifies the loaded listener. The view owns the current entry and
 * recycles it when a different bitmap replaces it, on reset, and by default on detach from the
 * window.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import unnamed.BitmapContext;
import unnamed.BitmapEntry;
import unnamed.MemoryBitmapCache;
import unnamed.CacheKey;
import unnamed.RecyclableBitmapEntry;
import unnamed.PhotoHolder;
import unnamed.RenderListener;
import unnamed.SizeF;
import unnamed.TaskCallback;

public class NABImageView extends ImageView implements BitmapContext {
    public interface BitmapLoadedListener {
        void onBitmapLoaded(NABImageView imageView, String eventId);
    }

    public interface LoadFailedListener {
        void onLoadFailed();
    }

    /**
     * Shared across instances to give each view a distinct instanceId, which getContextTag uses
     * when no view tag is set.
     */
    protected static int instanceCounter = 0;
    protected boolean autoReleaseOnDetach = true;
    public final int instanceId;
    public BitmapEntry entry;
    protected double requestWidth, requestHeight;
    protected int requestId;
    protected TaskCallback taskListener;
    protected WeakReference<PhotoHolder> imageTaskRef;
    public BitmapLoadedListener onBitmapLoadedListener;
    protected LoadFailedListener onBitmapLoadFailedListener;

    public NABImageView(final Context context) {
        super(context);
        instanceId = instanceCounter++;
        initState();
    }

    public NABImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        instanceId = instanceCounter++;
        initState();
    }

    public NABImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        instanceId = instanceCounter++;
        initState();
    }

    private void initState() {
        // Context id handed to the pipeline, drawn from a counter shared with RenderListener.
        requestId = RenderListener.idCounter.getAndIncrement();
        autoReleaseOnDetach = true;
    }

    public void setTaskListener(TaskCallback taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    public PhotoHolder getImageTask() {
        return imageTaskRef != null ? imageTaskRef.get() : null;
    }

    @Override
    public void setImageTask(PhotoHolder task) {
        // Held weakly, so the view does not keep a task alive; getImageTask returns null once the
        // task is collected.
        imageTaskRef = new WeakReference<PhotoHolder>(task);
    }

    @Override
    public final void detachTask(PhotoHolder task) {
        // Clears only when the given task is the current one, so a stale task cannot detach its
        // replacement.
        if (getImageTask() == task) {
            imageTaskRef = null;
        }
    }

    public final void setEntry(final BitmapEntry entry) {
        // The old bitmap is cleared first. A non-null entry then goes through the loaded path with
        // no event and id -1, while null just drops the reference without recycling.
        setImageBitmap(null);
        if (entry != null) {
            this.onBitmapEntryLoaded(null, -1, null, entry);
        } else {
            this.entry = entry;
        }
    }

    @Override
    public void onBitmapEntryLoaded(String event, int uniqueId, SizeF newSize, BitmapEntry entry) {
        // The old entry is recycled only when a different entry holding a different bitmap
        // replaces it, so a bitmap shared by both is not recycled while still shown.
        if (entry != null && this.entry != null && entry != this.entry) {
            if (entry.bitmap != this.entry.bitmap) {
                recycleEntry();
            }
        }

        setImageBitmap(entry != null ? entry.bitmap : null);

        this.entry = entry;

        if (onBitmapLoadedListener != null) {
            onBitmapLoadedListener.onBitmapLoaded(this, event);
        }
    }

    @Override
    public final void onLoadFailed(String event, int uniqueId, Throwable e) {
        if (onBitmapLoadFailedListener != null) {
            onBitmapLoadFailedListener.onLoadFailed();
        }
    }

    public SizeF getRequestBitmapSize() {
        return new SizeF(requestWidth, requestHeight);
    }

    @Override
    public CacheKey getBitmapRef() {
        return entry != null ? entry.cacheKey : null;
    }

    @Override
    public BitmapEntry getEntry() {
        return entry;
    }

    @Override
    public String getContextTag() {
        return "FzImageView_" + (getTag() != null ? getTag() : instanceId);
    }

    public final void recycleEntry() {
        if (entry != null) {
            // Only memory-cache and recyclable entries are recycled; other kinds are just dropped,
            // and the reference is cleared in every case.
            if (entry instanceof MemoryBitmapCache.MemoryBitmapEntry || entry instanceof RecyclableBitmapEntry) {
                entry.recycle();
            }
        }
        entry = null;
    }

    @Override
    public final void releaseEntry() {
        recycleEntry();
    }

    @Override
    public int getContextId() {
        return requestId;
    }

    public void setOnBitmapLoadedListener(BitmapLoadedListener onBitmapLoadedListener) {
        this.onBitmapLoadedListener = onBitmapLoadedListener;
    }

    public BitmapLoadedListener getOnBitmapLoadedListener() {
        return onBitmapLoadedListener;
    }

    public void setOnBitmapLoadFailedListener(LoadFailedListener onBitmapLoadFailedListener) {
        this.onBitmapLoadFailedListener = onBitmapLoadFailedListener;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Turn this off with setAutoReleaseBitmapOnDetached to keep the bitmap across detach and
        // reattach.
        if (autoReleaseOnDetach) {
            recycleEntry();
        }
    }

    public void setAutoReleaseBitmapOnDetached(boolean autoReleaseOnDetach) {
        this.autoReleaseOnDetach = autoReleaseOnDetach;
    }

    public final void resetImage() {
        recycleEntry();
        setImageDrawable(null);
        // Passing the current task always matches, so any held task reference is dropped.
        detachTask(getImageTask());
    }
}
