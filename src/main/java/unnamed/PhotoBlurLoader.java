/*
 * Produces a blurred copy of a photo and shows it in an ImageView. A loader is made with create(),
 * given a photo with withPhoto(), optionally tagged, then started with load(). A cache hit is
 * delivered at once. Otherwise the photo is loaded at a quarter of screen size, shrunk to a
 * quarter again, blurred on a background BlurTask and cached under its key. Results pass through
 * loadCallback, which fades the image in and forwards it to the caller's weakly held callback,
 * while a static list keeps each loader reachable until it is finished or cancelled.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.enrique.stackblur.NativeBlurProcess;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Load a blur version of a photo.
 */
public final class PhotoBlurLoader
{
    private static BitmapCache cache;

    /**
     * Holds each loader from create() until loadCallback finishes it or cancelByTag removes it, so
     * a loader whose work is still in flight is not collected.
     */
    private static final ArrayList<PhotoBlurLoader> instances = new ArrayList<PhotoBlurLoader>();

    /**
     * When true, BlurTask.notifyDone recycles bitmap after blurring. withPhoto sets it because the
     * source comes from this loader's own photo load.
     */
    public boolean ownsBitmap;

    /**
     * Source for the blur, filled by the photo load and cleared by BlurTask.notifyDone.
     */
    public Bitmap bitmap;

    public String cacheKey;

    public String tag;

    private BitmapLoader loader;

    private RenderListener fuzelCallback;

    private ThumbnailCallback loadCallback;

    private Context context;

    private PhotoItem photo;

    private int blurRadius;

    private int screenWidth;

    private int screenHeight;

    /**
     * Held weakly, so the caller must keep its callback reachable, or the results are silently
     * dropped.
     */
    private WeakReference<ThumbnailCallback> callback;

    private WeakReference<ImageView> targetView;

    private BlurTask blurTask;

    private boolean cancelled;

    private PhotoBlurLoader(final Context context) {
        super();
        this.fuzelCallback = new RenderListener() {
            @Override
            public final void onBitmapEntryLoaded(final String s, final int n, final SizeF loadInfo, final BitmapEntry bitmapEntry) {
                super.onBitmapEntryLoaded(s, n, loadInfo, bitmapEntry);
                // A load that completes after cancelByTag is discarded, and no blur starts.
                if (PhotoBlurLoader.this.cancelled) {
                    return;
                }
                PhotoBlurLoader.this.bitmap = bitmapEntry.bitmap;
                PhotoBlurLoader.this.startBlur();
            }

            @Override
            public final void onLoadFailed(final String s, final int n, final Throwable t) {
                super.onLoadFailed(s, n, t);
                // A load failure ends the loader and reports through loadCallback, which repeats
                // the cancel and removal before telling the caller.
                PhotoBlurLoader.this.cancelBlur();
                PhotoBlurLoader.instances.remove(PhotoBlurLoader.this);
                PhotoBlurLoader.this.loadCallback.onError(new Throwable("Cannot load fuzel thumbnail"));
            }
        };
        this.loadCallback = new ThumbnailCallback() {
            @Override
            public final void onCancel() {
                if ((PhotoBlurLoader.this.callback == null) || (PhotoBlurLoader.this.callback.get() == null)) {
                    return;
                }
                PhotoBlurLoader.this.callback.get().onCancel();
            }

            @Override
            public final void onError(final Throwable t) {
                PhotoBlurLoader.this.cancelBlur();
                PhotoBlurLoader.instances.remove(PhotoBlurLoader.this);
                if ((PhotoBlurLoader.this.callback == null) || (PhotoBlurLoader.this.callback.get() == null)) {
                    return;
                }
                PhotoBlurLoader.this.callback.get().onError(t);
            }

            @Override
            public final void onLoaded(final Bitmap bitmap) {
                if ((PhotoBlurLoader.this.targetView != null) && (PhotoBlurLoader.this.targetView.get() != null)) {
                    final ImageView imageView = PhotoBlurLoader.this.targetView.get();
                    imageView.setImageBitmap(bitmap);
                    // A view that is already fully opaque gets the bitmap with no animation.
                    // Otherwise alpha runs from its current value to 1 over 400 ms on a hardware
                    // layer, which is dropped to none when the animation ends.
                    if (imageView.getAlpha() != 1.0f) {
                        imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        final ObjectAnimator ofFloat = ObjectAnimator.ofFloat(imageView, "alpha", new float[] { imageView.getAlpha(), 1.0f });
                        ofFloat.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(final Animator animator) {
                                super.onAnimationEnd(animator);
                                imageView.setLayerType(View.LAYER_TYPE_NONE, null);
                            }
                        });
                        if (imageView.getAlpha() < 1.0f) {
                            ofFloat.setInterpolator(new AccelerateInterpolator());
                        }
                        else {
                            ofFloat.setInterpolator(new AccelerateInterpolator());
                        }
                        ofFloat.setDuration(400L);
                        ofFloat.start();
                    }
                }
                // This runs for both cache hits and finished blurs, so each path ends the loader
                // the same way before the caller is told.
                PhotoBlurLoader.this.cancelBlur();
                PhotoBlurLoader.instances.remove(PhotoBlurLoader.this);
                if ((PhotoBlurLoader.this.callback != null) && (PhotoBlurLoader.this.callback.get() != null)) {
                    PhotoBlurLoader.this.callback.get().onLoaded(bitmap);
                }
            }
        };
        this.context = context;
        final Point size = new Point();
        ((WindowManager)this.context.getSystemService("window")).getDefaultDisplay().getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
        // The radius passed to NativeBlurProcess, applied to the already downscaled bitmap.
        this.blurRadius = 10;
        // The cache is static and is looked up and trimmed again by every new loader, so all
        // loaders share one store.
        PhotoBlurLoader.cache = AppEnvironment.getInstance().cacheProvider.getCacheStore().getDefaultCache();
        PhotoBlurLoader.cache.trimMemory();
        this.loader = new BitmapLoader(new DefaultLoaderConfig());
    }

    public static PhotoBlurLoader create() {
        final PhotoBlurLoader photoBlurLoader = new PhotoBlurLoader(BaseNABApp.getAppContext());
        PhotoBlurLoader.instances.add(photoBlurLoader);
        return photoBlurLoader;
    }

    public static void cancelByTag(final String s) {
        // Matching loaders are collected first and removed after the loop, because removing from
        // instances while iterating over it would throw ConcurrentModificationException.
        final ArrayList<PhotoBlurLoader> list = new ArrayList<PhotoBlurLoader>();
        for (final PhotoBlurLoader photoBlurLoader : PhotoBlurLoader.instances) {
            if (photoBlurLoader.tag != null && photoBlurLoader.tag.equals(s)) {
                photoBlurLoader.cancelled = true;
                photoBlurLoader.cancelBlur();
                list.add(photoBlurLoader);
            }
        }
        PhotoBlurLoader.instances.removeAll(list);
    }

    public final PhotoBlurLoader withPhoto(final PhotoItem photo) {
        this.photo = photo;
        this.ownsBitmap = true;
        // The key depends only on the photo's hashed path, so loaders for the same photo share one
        // cached blur.
        this.cacheKey = "blur_photo_" + photo.getHashedPath();
        return this;
    }

    private void startBlur() {
        (this.blurTask = new BlurTask(this.loadCallback)).executeCompat(new PhotoBlurLoader[] { this });
    }

    private void cancelBlur() {
        // blurTask is cleared only when this call cancels it. A task that was already cancelled
        // stays referenced.
        if (this.blurTask != null && !this.blurTask.isCancelled()) {
            this.blurTask.cancel();
            this.blurTask = null;
        }
    }

    /**
     * Steps are tried in order: a cached blur, then an already present source bitmap, then a fresh
     * photo load. If none applies, nothing happens and no callback runs.
     */
    public final void load(final ImageView imageView, final ThumbnailCallback thumbnailCallback) {
        // Null arguments keep any view or callback set by an earlier load call.
        if (imageView != null) {
            this.targetView = new WeakReference<ImageView>(imageView);
        }
        if (thumbnailCallback != null) {
            this.callback = new WeakReference<ThumbnailCallback>(thumbnailCallback);
        }
        final BitmapEntry entry = PhotoBlurLoader.cache.get(this.cacheKey);
        Bitmap bitmap;
        if (entry != null) {
            bitmap = entry.bitmap;
        }
        else {
            bitmap = null;
        }
        if (bitmap != null) {
            // A cache hit is delivered synchronously on the calling thread.
            this.loadCallback.onLoaded(bitmap);
            return;
        }
        if (this.bitmap != null) {
            this.startBlur();
            return;
        }
        if (this.photo != null) {
            // Requests the photo at a quarter of the screen size: on a 1080 x 1920 screen, that is
            // 270 x 480.
            this.loader.loadAsync(this.fuzelCallback, this.photo, new ImageRequest(this.screenWidth / 4, this.screenHeight / 4));
        }
    }

    public interface ThumbnailCallback
    {
        void onCancel();

        void onError(final Throwable p0);

        void onLoaded(final Bitmap p0);
    }

    /**
     * Blurs PhotoBlurLoader.bitmap off the calling thread and reports the result through
     * getContext(), cast to ThumbnailCallback.
     */
    static final class BlurTask extends GenericTask
    {
        PhotoBlurLoader target;

        public BlurTask(final ThumbnailCallback thumbnailCallback) {
            super(thumbnailCallback);
        }

        @Override
        public final Object runInBackground(final Object... array) throws Exception {
            Bitmap blur = null;
            this.target = ((PhotoBlurLoader[])array)[0];
            // The cache is checked again here because another loader for the same key may have
            // stored the blur since load() checked.
            if (this.target.cacheKey != null) {
                if (this.isCancelled()) {
                    return blur;
                }
                final BitmapEntry entry = PhotoBlurLoader.cache.get(this.target.cacheKey);
                Bitmap cached;
                if (entry != null) {
                    cached = entry.bitmap;
                }
                else {
                    cached = null;
                }
                if (cached != null) {
                    return cached;
                }
            }
            if (!this.isCancelled()) {
                final Bitmap source = this.target.bitmap;
                // Downscale to a quarter before blurring
                final Bitmap scaled = Bitmap.createBitmap(source.getWidth() / 4, source.getHeight() / 4, source.getConfig());
                // The small bitmap is erased to a fixed color before the source is drawn over it.
                scaled.eraseColor(-16777216);
                // Drawing with whole-bitmap source and destination rects scales the full image
                // down into the smaller one.
                new Canvas(scaled).drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), new Rect(0, 0, scaled.getWidth(), scaled.getHeight()), null);
                final BlurJob blurJob = new BlurJob(scaled);
                final int radius = this.target.blurRadius;
                blurJob.result = new NativeBlurProcess().blur(blurJob.source, radius);
                blur = blurJob.result;
                scaled.recycle();
                if (this.target.cacheKey != null) {
                    PhotoBlurLoader.cache.put(this.target.cacheKey, blur);
                }
            }
            return blur;
        }

        @Override
        public final void notifyDone() {
            super.notifyDone();
            // The source is recycled only when owned. The field is cleared in every case, so a
            // later load() on this loader fetches the photo again unless the blur is cached.
            if (this.target.ownsBitmap) {
                this.target.bitmap.recycle();
            }
            this.target.bitmap = null;
        }

        @Override
        public final void onError(final Throwable t) {
            super.onError(t);
            final ThumbnailCallback thumbnailCallback = (ThumbnailCallback)this.getContext();
            if (thumbnailCallback != null) {
                thumbnailCallback.onError(t);
            }
        }

        @Override
        public final void onSuccess(final Object o) {
            final Bitmap bitmap = (Bitmap)o;
            super.onSuccess(bitmap);
            final ThumbnailCallback thumbnailCallback = (ThumbnailCallback)this.getContext();
            if (thumbnailCallback != null) {
                // A task that was cancelled before delivery reports onCancel instead of a bitmap.
                if (this.isCancelled()) {
                    thumbnailCallback.onCancel();
                    return;
                }
                thumbnailCallback.onLoaded(bitmap);
            }
        }
    }
}
