/*
 * Generates collage thumbnail files one at a time on a background HandlerThread and reports each
 * outcome through a callback. getInstance lazily builds the single instance, which starts the
 * worker thread and binds a WorkerHandler to its looper. submit wraps the collage, callback and
 * highRes flag in a ThumbRequest and posts it as message 100. The worker exports the image,
 * deletes the project's other thumbnail files, and posts message 1 for success or 2 for failure to
 * ResultHandler, which calls the callback on the thread that initialized this class. Message 101
 * drops all queued generation requests.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;

import java.io.File;
import java.io.FileFilter;

public final class CollageThumbLoader {

    public interface ThumbCallback {
        void onSuccess();

        void onFailure();
    }

    public static final class ThumbRequest {
        CollageThumbLoader owner;
        CollageTemplate fuzel;
        ThumbCallback callback;
        boolean highRes;

        public ThumbRequest(CollageThumbLoader owner, CollageTemplate fuzel, ThumbCallback callback, boolean highRes) {
            this.owner = owner;
            this.fuzel = fuzel;
            this.callback = callback;
            this.highRes = highRes;
        }
    }

    /**
     * Matching is case-sensitive: thumbnail.jpg is accepted, while Thumbnail.jpg and thumbnail.png
     * are not.
     */
    private static final FileFilter thumbnailFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.getName().startsWith("thumbnail")
                    && pathname.getName().endsWith(".jpg");
        }
    };

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CollageThumbLoader instance;

    public static CollageThumbLoader getInstance() {
        if (instance == null) {
            synchronized (CollageImageLoader.class) {
                if (instance == null) {
                    instance = new CollageThumbLoader(App.getContext());
                }
            }
        }

        return instance;
    }

    Context context;
    WorkerHandler handler;
    ThumbWorkerThread workerThread;
    /**
     * Built during class initialization with that thread's looper, so every callback runs on the
     * thread that first used this class.
     */
    static final Handler workerHandler = new ResultHandler(Looper.myLooper());

    private CollageThumbLoader(Context context) {
        this.context = context;

        workerThread = new ThumbWorkerThread();
        workerThread.start();

        // HandlerThread.getLooper waits until the started thread has prepared its looper, which is
        // why the handler can be created right after start().
        handler = new WorkerHandler(workerThread.getLooper());
    }

    public final void submit(CollageTemplate fuzel, boolean highRes, ThumbCallback callback) {
        ThumbRequest request = new ThumbRequest(this, fuzel, callback, highRes);
        handler.sendMessage(handler.obtainMessage(100, request));
    }

    static final class ResultHandler extends Handler {
        private ResultHandler() {
        }

        ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    ThumbRequest request = (ThumbRequest) message.obj;

                    Crashlytics.log(Log.DEBUG, "CollageThumbLoader", "generate success: fuzelId=" + request.fuzel.fuzelId);
                    // The callback is invoked without a null check, so submit needs a non-null
                    // callback.
                    request.callback.onSuccess();
                    break;
                case 2:
                    request = (ThumbRequest) message.obj;

                    Crashlytics.log(Log.DEBUG, "CollageThumbLoader", "generate failed: fuzelId=" + request.fuzel.fuzelId);
                    request.callback.onFailure();
                    break;
            }
        }
    }


    static final class WorkerHandler extends Handler {
        PhotoExporter processor;

        WorkerHandler(Looper looper) {
            super(looper);

            processor = new PhotoExporter();
            processor.saveToGallery = true;
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 100:
                    ThumbRequest request = (ThumbRequest) message.obj;
                    Crashlytics.log(Log.DEBUG, "CollageThumbLoader", "performSubmit: fuzelId=" + request.fuzel.fuzelId);
                    processor.setSource(request.fuzel);

                    // The export width is 512 under low memory and 1024 otherwise; the height
                    // follows from the collage's aspect ratio for that width.
                    int thumbSize = MemoryUtils.isLowMemory() ? 512 : 1024;
                    try {
                        String thumbPath = processor.exportPhoto(thumbSize,
                                (int) AspectRatio.heightFor(request.fuzel.aspectRatio, thumbSize),
                                null,
                                request.highRes
                                );

                        File thumbnailFile = null;
                        // Same rule as in CollageImageLoader: highRes selects the watermarked
                        // thumbnail path, so the generated file and the looked-up file match.
                        if (request.highRes) {
                            thumbnailFile = ProjectStorage.getWatermarkedThumbnailFile(request.fuzel);
                        } else {
                            thumbnailFile = ProjectStorage.getThumbnailFile(request.fuzel);
                        }

                        // remove the other thumbnails of the project
                        File[] files = thumbnailFile.getParentFile().listFiles(thumbnailFilter);
                        // Runs whether or not the export returned a path, keeping only the file at
                        // the target path among the matching thumbnail files in that folder.
                        for (File file : files) {
                            if (file.getPath().equals(thumbnailFile.getPath())) {
                                continue;
                            }
                            file.delete();
                        }

                        // A null or empty path from the exporter counts as failure.
                        if (TextUtils.isEmpty(thumbPath)) {
                            workerHandler.sendMessage(workerHandler.obtainMessage(2, request));
                        } else {
                            workerHandler.sendMessage(workerHandler.obtainMessage(1, request));
                        }
                    } catch (IllegalArgumentException e) {
                        // Only IllegalArgumentException is turned into a failure reply.
                        Logger.logWarningWithError("CollageThumbLoader", "Cannot export fuzel thumbnail", e);
                        workerHandler.sendMessage(workerHandler.obtainMessage(2, request));
                    }
                    break;
                case 101:
                    request = (ThumbRequest) message.obj;
                    Crashlytics.log(Log.DEBUG, "CollageThumbLoader", "performCancel: fuzelId=" + request.fuzel.fuzelId);
                    // Removes every queued generate request for any collage; a request that is
                    // already running is not interrupted.
                    removeMessages(100);
                    break;
            }
        }
    }

    static final class ThumbWorkerThread extends HandlerThread {
        public ThumbWorkerThread() {
            super("ThumbGen-Worker", Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

}
