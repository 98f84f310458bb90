package unnamed;

import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loader with lazily created shared instances. Each instance pairs an optional executor with a
 * TaskHost renderer.
 */
public class BitmapLoader2 extends BitmapLoader {


    // constants

    public static final boolean DEBUG = DebugConfig2.enabled;

    // static fields

    private static BitmapLoader2 defaultInstance;

    /**
     * secondaryInstance backs getDecode and fixedPoolInstance backs getSticker. Each has its own
     * pool of three threads.
     */
    private static BitmapLoader2 secondaryInstance;

    private static BitmapLoader2 fixedPoolInstance;

    private static BitmapLoader2 previewInstance;

    private static BitmapLoader2 filterInstance;

    // factories and constructors

    public static synchronized BitmapLoader2 getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new BitmapLoader2(DefaultRenderer.getInstance());
        }
        return defaultInstance;
    }

    /**
     * Returns a new loader on every call, running on the serial executor, and never caches it.
     */
    public static synchronized BitmapLoader2 create() {
        return new BitmapLoader2(GenericTask.SERIAL_EXECUTOR, new EmptyRenderer());
    }

    public static synchronized BitmapLoader2 getPreview() {
        if (previewInstance == null) {
            previewInstance = new BitmapLoader2(SharedPoolRenderer.getInstance());
        }
        return previewInstance;
    }

    public static synchronized BitmapLoader2 getFilter() {
        if (filterInstance == null) {
            // Each fixed pool is created once and held in a static field that is never cleared, so
            // its three threads are never shut down here.
            filterInstance = new BitmapLoader2(Executors.newFixedThreadPool(3), new BigLocalRenderer());
        }
        return filterInstance;
    }

    public static synchronized BitmapLoader2 getSticker()
    {
        if (fixedPoolInstance == null)
        {
            fixedPoolInstance = new BitmapLoader2(Executors.newFixedThreadPool(3), DefaultRenderer.getInstance());
        }
        return fixedPoolInstance;
    }

    public static synchronized BitmapLoader2 getDecode()
    {
        if (secondaryInstance == null)
        {
            secondaryInstance = new BitmapLoader2(Executors.newFixedThreadPool(3), DefaultRenderer.getInstance());
        }
        return secondaryInstance;
    }

    /**
     * The one-argument form leaves the executor choice to the base class.
     */
    public BitmapLoader2(TaskHost settings)
    {
        super(settings);
    }

    public BitmapLoader2(Executor executor, TaskHost settings)
    {
        super(executor, settings);
    }

    // methods

    public final void loadSticker(final BitmapContext context, final Sticker item, final ImageRequest request) {
        if (DEBUG)
            Log.d("BitmapLoader", "Async Loading bitmaps for sticker " + item.getId());
        // Async load: the task is started and this method returns without waiting for the bitmap.
        this.createTask(context, item, request, true);
    }

    public final void loadStickerSync(final BitmapContext context, final Sticker item, final ImageRequest request) {
        if (DEBUG)
            Log.d("BitmapLoader", "Sync Loading bitmaps for sticker " + item.getId());
        this.createTask(context, item, request, false);
    }

    public final void loadPatternSync(final BitmapContext context, final Pattern pattern, final ImageRequest request) {
        if (DEBUG)
            Log.d("BitmapLoader", "Sync Loading bitmaps for pattern " + pattern.getId());
        this.createTask(context, pattern, request, false);
    }

    /**
     * Both paths ask shouldStartLoad first and return null when it refuses. Async returns a task
     * already started, and sync returns only after runTask has finished on the calling thread.
     */
    public final RenderEngine createTask(final BitmapContext context, final PhotoItem item, final ImageRequest request, final boolean async)
    {
        if (async) {
            if (!shouldStartLoad(context, item, request)) {
                return null;
            } else {
                PdfLoadTask loadTask = new PdfLoadTask(context, config);
                // With no executor the task starts through its own executeCompat method.
                if (executor == null) {
                    loadTask.executeCompat(item, request);
                    return loadTask;
                } else {
                    loadTask.execute3(executor, item, request);
                    return loadTask;
                }
            }
        } else {
            if (!shouldStartLoad(context, item, request)) {
                return null;
            } else {
                PdfLoadTask loadTask = new PdfLoadTask(context, config);
                loadTask.runTask(item, request);
                return loadTask;
            }
        }
    }
}
