/*
 * Keeps several shared loaders, each pairing a TaskHost with its own way of running tasks, and
 * turns a load request into a PdfLoadTask. Every request passes shouldStartLoad first. An accepted
 * request either runs at once on the calling thread through runTask, or is started in the
 * background on the loader's executor when it has one. The load methods discard the task that
 * createTask returns.
 */
package unnamed;

import android.util.Log;

import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.Sticker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SharedBitmapLoader extends BitmapLoader {


    // constants

    public static final boolean DEBUG = LoaderDebug.enabled;

    // static fields

    private static SharedBitmapLoader defaultInstance;

    /**
     * Backs getDecode; created lazily with its own three-thread pool.
     */
    private static SharedBitmapLoader secondaryInstance;

    /**
     * Backs getSticker, with a separate three-thread pool, so sticker loads and decode loads do
     * not share threads.
     */
    private static SharedBitmapLoader fixedPoolInstance;

    /**
     * Backs getPreview, built on SharedPoolRenderer through the one-argument constructor.
     */
    private static SharedBitmapLoader previewInstance;

    /**
     * Backs getFilter: a three-thread pool paired with a BigLocalRenderer.
     */
    private static SharedBitmapLoader filterInstance;

    // factories and constructors

    public static synchronized SharedBitmapLoader getDefault() {
        // Created lazily under the class lock; later calls return the same loader, built on
        // DefaultRenderer through the one-argument constructor.
        if (defaultInstance == null) {
            defaultInstance = new SharedBitmapLoader(DefaultRenderer.getInstance());
        }
        return defaultInstance;
    }

    public static synchronized SharedBitmapLoader create() {
        // Unlike the getters, create returns a new loader on every call, running on
        // GenericTask.SERIAL_EXECUTOR with an EmptyRenderer.
        return new SharedBitmapLoader(GenericTask.SERIAL_EXECUTOR, new EmptyRenderer());
    }

    public static synchronized SharedBitmapLoader getPreview() {
        if (previewInstance == null) {
            previewInstance = new SharedBitmapLoader(SharedPoolRenderer.getInstance());
        }
        return previewInstance;
    }

    public static synchronized SharedBitmapLoader getFilter() {
        if (filterInstance == null) {
            filterInstance = new SharedBitmapLoader(Executors.newFixedThreadPool(3), new BigLocalRenderer());
        }
        return filterInstance;
    }

    public static synchronized SharedBitmapLoader getSticker()
    {
        if (fixedPoolInstance == null)
        {
            fixedPoolInstance = new SharedBitmapLoader(Executors.newFixedThreadPool(3), DefaultRenderer.getInstance());
        }
        return fixedPoolInstance;
    }

    public static synchronized SharedBitmapLoader getDecode()
    {
        if (secondaryInstance == null)
        {
            secondaryInstance = new SharedBitmapLoader(Executors.newFixedThreadPool(3), DefaultRenderer.getInstance());
        }
        return secondaryInstance;
    }

    public SharedBitmapLoader(TaskHost settings)
    {
        super(settings);
    }

    public SharedBitmapLoader(Executor executor, TaskHost settings)
    {
        super(executor, settings);
    }

    // methods

    public final void loadSticker(final BitmapContext context, final Sticker item, final ImageRequest request) {
        if (DEBUG)
            Log.d("BitmapLoader", "Async Loading bitmaps for sticker " + item.getId());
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

    public final RenderEngine createTask(final BitmapContext context, final PhotoItem item, final ImageRequest request, final boolean async)
    {
        // Both branches apply the same shouldStartLoad check and pass the loader's config as the
        // task's TaskHost; a null return means the request was refused.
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
                    loadTask.executeOnExecutor(executor, item, request);
                    return loadTask;
                }
            }
        } else {
            if (!shouldStartLoad(context, item, request)) {
                return null;
            } else {
                PdfLoadTask loadTask = new PdfLoadTask(context, config);
                // The synchronous path decodes and delivers on the calling thread before
                // returning, so the caller waits for the whole load.
                loadTask.runTask(item, request);
                return loadTask;
            }
        }
    }
}
