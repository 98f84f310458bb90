/*
 * Loads one URL into an ImageView, trying the memory cache first; otherwise a pool thread reads
 * the cached file or downloads it, decodes it, and posts the result to the main thread, which
 * caches and shows it. The loader's pending map records each view's latest URL, so only that
 * request changes the view or tells its listener. Options are public fields and take effect when
 * into() runs.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

/**
 * One image request of {@link ImageLoader}. fade and crossFade fade the image in when it is
 * shown; skipCache fetches it again instead of using the memory and file caches. into() shows the
 * image in the view and tells the listener, which may be null.
 */
public final class ImageRequestBuilder {
    private static final boolean DEBUG = false;

    public boolean fade;
    public boolean crossFade;
    public boolean skipCache;

    private final ImageLoader loader;
    private final String url;

    ImageRequestBuilder(ImageLoader loader, String url) {
        this.loader = loader;
        this.url = url;
    }

    public ImageRequestBuilder build() {
        return this;
    }

    public void into(final ImageView view, final ImageLoadListener listener) {
        if (url == null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        // Registered before the cache check so that even a cache hit supersedes an older request
        // still running for this view.
        loader.setPending(view, url);
        // skipCache only skips reading the cache; a fresh bitmap is still stored at the put below.
        Bitmap cached = skipCache ? null : loader.memoryCache.get(url);
        if (cached != null) {
            show(view, cached, listener);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch();
                // The view is updated only on the main thread, so the result is posted there.
                loader.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            // A failure is reported only while this URL is still the view's latest
                            // request.
                            if (loader.takePending(view, url) && listener != null) {
                                listener.onFailed();
                            }
                        } else {
                            loader.memoryCache.put(url, bitmap);
                            show(view, bitmap, listener);
                        }
                    }
                });
            }
        });
    }

    /** Downloads the image unless its file is cached, then decodes it; null on failure. */
    private Bitmap fetch() {
        // The file is named by the URL's hash, so requests for the same URL share one file.
        File file = new File(loader.cacheDir, HashUtils.hash(url));
        try {
            if (skipCache || !file.exists()) {
                HttpUtils.downloadFile(url, file.getPath(), null);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                // An undecodable file is removed so the next request downloads it again.
                file.delete();
            }
            return bitmap;
        } catch (IOException | RuntimeException e) {
            if (DEBUG) {
                Crashlytics.log(Log.WARN, ImageLoader.TAG, "Cannot load image " + url + ": " + e);
            }
            file.delete();
            return null;
        }
    }

    private void show(ImageView view, Bitmap bitmap, ImageLoadListener listener) {
        // A superseded request leaves the view as it is and does not call the listener.
        if (!loader.takePending(view, url)) {
            return;
        }
        view.setImageBitmap(bitmap);
        if (fade || crossFade) {
            // fade and crossFade both start from transparent and fade in over 200 ms.
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(200L).start();
        }
        if (listener != null) {
            listener.onLoaded();
        }
    }
}
