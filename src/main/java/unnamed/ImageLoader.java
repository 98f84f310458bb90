package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads remote images (account avatars, challenge previews) into plain ImageViews:
 * {@code ImageLoader.with(context).load(url)} gives an {@link ImageRequestBuilder} whose
 * {@code into(view, listener)} fetches the image off the main thread. Fetched files are kept in
 * the app's cache directory and decoded bitmaps in a small memory cache.
 */
public final class ImageLoader {
    static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final File cacheDir;
    final LruCache<String, Bitmap> memoryCache;

    /** The URL each view waits for, so a recycled view shows only its latest request. */
    private final Map<ImageView, String> pending = new WeakHashMap<>();

    private ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "remote_images");
        // An eighth of the heap, counted in kilobytes.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /** The shared loader of the application. */
    public static synchronized ImageLoader with(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    public ImageRequestBuilder load(String url) {
        return new ImageRequestBuilder(this, url);
    }

    synchronized void setPending(ImageView view, String url) {
        pending.put(view, url);
    }

    /** True when url is still the latest request of view; it is then no longer pending. */
    synchronized boolean takePending(ImageView view, String url) {
        if (url.equals(pending.get(view))) {
            pending.remove(view);
            return true;
        }
        return false;
    }
}
