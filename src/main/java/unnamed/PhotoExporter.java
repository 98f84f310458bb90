/*
 * Renders a collage project to a bitmap and writes it as a JPEG. exportPhoto does this
 * synchronously and returns the file path or null; export does it asynchronously and reports to
 * ExportListener. Both paths set the thumbnail's watermark index, create a TexturedRenderer, call
 * onStop on it before rendering with a matching onStart after, and pass the bitmap to
 * ExportTask.exportToFile. setSource must be called first, because both paths dereference source
 * and the thumbnail it builds. The asynchronous path keeps its renderer, callbacks and render
 * context in this object's fields so they stay reachable until rendering ends.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class PhotoExporter {
    CollageTemplate source;
    SimpleBitmapLoader renderer;
    FuzelThumbnail thumbnail;
    TaskHost renderContext;
    RenderCallback renderCallback;
    /**
     * Held here while the project is repaired: ApplyFuelTask holds its callback weakly.
     */
    RenderStartCallback startCallback;
    ExportListener listener;
    public boolean saveToGallery;

    /**
     * The size of the exported image.
     */
    public static enum ExportSize {
        SMALL(1024), MEDIUM(2048), LARGE(3000);
        int pixels;

        ExportSize(int size) {
            this.pixels = size;
        }

        @Override
        public final String toString() {
            // Switches on the pixel value rather than on the constant, so LARGE (3000) gives
            // "large", and any other value falls back to "small".
            switch (pixels) {
                case 1024:
                    return "small";
                case 2048:
                    return "medium";
                case 3000:
                    return "large";
                default:
                    return "small";
            }
        }
    }

    /**
     * Receives the result of the asynchronous render. On success it releases the renderer and
     * starts ExportTask; on failure it releases the renderer and passes the error to the listener.
     * The renderer is held weakly, and PhotoExporter.renderer keeps the strong reference.
     */
    static final class RenderCallback extends RenderListener {
        WeakReference<SimpleBitmapLoader> rendererRef;
        CollageTemplate source;
        ExportSize size;
        boolean saveToGallery;
        ExportListener listener;
        boolean addWatermark;

        public RenderCallback(SimpleBitmapLoader renderer, CollageTemplate source, ExportSize size, boolean saveToGallery, ExportListener listener, boolean addWatermark) {
            this.rendererRef = new WeakReference<SimpleBitmapLoader>(renderer);
            this.source = source;
            this.size = size;
            this.saveToGallery = saveToGallery;
            this.listener = listener;
            this.addWatermark = addWatermark;
        }

        @Override
        public final void onBitmapEntryLoaded(String assetPath, int fuzelVersion, SizeF imageSize, BitmapEntry entry) {
            // Rendering successful
            // Start exporting task
            Crashlytics.log(Log.DEBUG, "PhotoExporter", "Render successfully");
            releaseRenderer();
            // The argument order must match the params indexes that exportToFile reads: source,
            // entry, size, saveToGallery, addWatermark.
            new ExportTask(this.listener).executeCompat(source, entry, size, this.saveToGallery, addWatermark);
        }

        @Override
        public final void onLoadFailed(String assetPath, int fuzelVersion, Throwable e) {
            Crashlytics.log(Log.DEBUG, "PhotoExporter", "Render failed");
            e.printStackTrace();
            releaseRenderer();
            if (this.listener != null) {
                this.listener.onFailed(e);
            }
        }

        private final void releaseRenderer() {
            final SimpleBitmapLoader renderer;
            // A cleared or absent reference skips the onStart call.
            if (rendererRef != null) {
                renderer = rendererRef.get();
            } else {
                renderer = null;
            }
            if (renderer != null && renderer.config != null) {
                // Pairs with the onStop call made before rendering started.
                renderer.config.onStart();
            }
        }
    }

    public static interface ExportListener {
        void onExported(String path);

        void onFailed(Throwable e);
    }

    static final class ExportTask extends GenericTask {

        public ExportTask(ExportListener listener) {
            super(listener);
        }

        @Override
        public Object runInBackground(Object[] params) throws Exception {
            final String path = exportToFile(params);
            // A null path means the output file could not be opened, and it is turned into a
            // FileNotFoundException.
            if (path == null) {
                throw new FileNotFoundException("Export file could not be opened");
            }
            return path;
        }

        /**
         * Picks the output file, compresses the bitmap into it as a JPEG, and recycles the entry
         * on every path. It returns the absolute path, or null when the file cannot be opened.
         * With saveToGallery set, the file comes from ProjectStorage and is size-specific when
         * size is given; otherwise it goes into the DCIM directory from CacheDirectories. Example:
         * fuzelId abc with a watermark gives abc_wm.jpg.
         */
        static String exportToFile(Object... params) {
            File output;
            final CollageTemplate source = (CollageTemplate) params[0];
            final BitmapEntry exportEntry = (BitmapEntry) params[1];
            final ExportSize size = (ExportSize) params[2];
            final Boolean saveToGallery = (Boolean) params[3];
            final boolean addWatermark = (Boolean) params[4];
            if (saveToGallery) {
                // Get appropriate thumbnail file
                if (size == null) {
                    if (addWatermark) {
                        output = ProjectStorage.getWatermarkedThumbnailFile(source);
                    } else {
                        output = ProjectStorage.getThumbnailFile(source);
                    }
                } else {
                    if (addWatermark) {
                        output = ProjectStorage.getWatermarkedThumbnailFor(source, size);
                    } else {
                        output = ProjectStorage.getThumbnailFor(source, size);
                    }
                }
            } else {
                // Get output file in DCIM folder
                output = new File(CacheDirectories.getInstance().getDcimFuzelDir(), source.fuzelId + (addWatermark ? "_wm" : "") + ".jpg");
            }
            FileOutputStream out = null;
            try {
                // JPEG quality 95. If the file cannot be opened, the error is printed and null is
                // returned.
                out = new FileOutputStream(output);
                exportEntry.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (out != null) {
                    try {
                        // A close failure is only printed, and the path is still returned.
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // This runs even when opening the file failed, so the bitmap is released either
                // way.
                exportEntry.recycle();
            }
            return output.getAbsolutePath();
        }

        @Override
        public final void onSuccess(Object result) {
            final String path = (String) result;
            super.onSuccess(path);
            // getContext is cast to ExportListener; a null context skips the callback.
            final ExportListener listener = (ExportListener) getContext();
            if (listener != null) {
                listener.onExported(path);
            }
        }

        @Override
        public final void onError(Throwable e) {
            super.onError(e);
            final ExportListener listener = (ExportListener) getContext();
            if (listener != null) {
                listener.onFailed(e);
            }
        }
    }

    public final String exportPhoto(int size, int aspectRatio, ExportSize exportSize, boolean addWatermark) {
        /** Repair the project first */
        ProjectStorage.repairProject(source);
        final ImageRequest renderSpec = new ImageRequest(size, aspectRatio);
        // Uses the watermark resource id when a watermark is wanted, otherwise -1.
        thumbnail.index = addWatermark ? Config.watermarkResId : -1;
        /** Initialize the renderer */
        TexturedRenderer renderer = new TexturedRenderer(source.fuzelId);
        // Stored before RenderEngine is built, because the engine takes renderContext rather than
        // the local variable.
        renderContext = renderer;
        // onStop before rendering is matched by onStart right after, whatever the result.
        renderer.onStop();

        /** Render bitmap */
        final String exportFilePath;
        final RenderEngine exportRenderer = new RenderEngine(null, renderContext);
        // Renders synchronously; the cast expects runTask to return a BitmapEntry or null.
        final BitmapEntry exportEntry = (BitmapEntry) exportRenderer.runTask(thumbnail, renderSpec, false);
        renderContext.onStart();
        if (exportEntry == null) {
            exportFilePath = null;
        } else {
            /** Perform export task */
            new ExportTask(null);
            // Writes the file using the current saveToGallery field; the path is null when the
            // file cannot be opened.
            exportFilePath = ExportTask.exportToFile(source, exportEntry, exportSize, saveToGallery, addWatermark);
            exportEntry.recycle();
        }
        return exportFilePath;
    }

    /**
     * Same setup as exportPhoto, but asynchronous: the project is repaired on a background task,
     * then RenderStartCallback starts the render and RenderCallback reports to the listener.
     */
    public final void export(int size, int aspectRatio, ExportSize exportSize, boolean addWatermark) {
        // Size, aspect ratio, export size and watermark are fixed here. saveToGallery and listener
        // are read only when rendering starts.
        startCallback = new RenderStartCallback(this, size, aspectRatio, exportSize, addWatermark);
        new ApplyFuelTask(startCallback).executeCompat(source);
    }

    public final void setSource(CollageTemplate source) {
        this.source = source;
        // A new thumbnail is built for each source, and both export paths set its index before
        // rendering.
        this.thumbnail = new FuzelThumbnail(source.fuzelVersion, source);
    }
}
