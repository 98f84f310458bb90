/*
 * Runs image downloads on a fixed pool of eight threads and sends every status report through
 * postResult onto one HandlerThread. There ResultHandler logs it, moves or deletes the downloaded
 * file, posts a UriImageSelection on the app event bus and stops the owning service.
 * DownloadRequest objects are recycled: handled requests go into pendingPool, and submit reuses
 * them together with their DownloadTask. The singleton owns the pool, its task queue and the
 * handler, and it holds the service only weakly.
 */
package unnamed;

import android.app.Service;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoDownloader {
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static PhotoDownloader instance;
    private static WeakReference<Service> serviceRef;
    static {
        instance = null;
        serviceRef = null;
    }
    // Number of threads in executor to process downloading tasks
    private static final int NUMBER_OF_THREADS;
    // 1 seconds keep-alive time
    private static final int KEEP_ALIVE_TIME;
    // Keep-alive time unit is seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    static {
        NUMBER_OF_THREADS = 8;
        KEEP_ALIVE_TIME = 1;
    }

    static {
        // This must follow the block that sets NUMBER_OF_THREADS and KEEP_ALIVE_TIME. Those are
        // not compile-time constants, so constructing earlier would pass zero to the executor.
        instance = new PhotoDownloader();
    }

    public static PhotoDownloader getInstance() {
        return instance;
    }

    /**
     * Only a weak reference is kept; once the service is collected, results no longer call
     * stopSelf.
     */
    public static void setService(Service service) {
        PhotoDownloader.serviceRef = new WeakReference<Service>(service);
    }

    private PhotoDownloader() {
        final HandlerThread localHandlerThread = new HandlerThread("PhotoDownloader", 10);
        localHandlerThread.start();
        // The handler is bound to this thread's looper, so ResultHandler processes results one at
        // a time, off the worker threads.
        handler = new ResultHandler(localHandlerThread.getLooper());
    }

    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    private final Queue<DownloadRequest> pendingPool = new LinkedBlockingQueue<DownloadRequest>();
    /**
     * Core and maximum size are both eight and the queue is unbounded. At most eight downloads run
     * at once, and the rest wait in taskQueue, where cancelDownloads finds them.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            NUMBER_OF_THREADS,
            NUMBER_OF_THREADS,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            taskQueue
    );
    private Handler handler;

    public static DownloadRequest submit(UriImage image, int startId, boolean forceDownload, String destination) {
        final PhotoDownloader manager = getInstance();
        // Reuses a request that ResultHandler has finished with; its task object comes along with
        // it.
        DownloadRequest request = manager.pendingPool.poll();
        if (request == null) {
            request = new DownloadRequest();
        }
        request.image = image;
        request.startId = startId;
        request.destination = destination;
        // A cached image skips the network and is reported as a success straight away, going
        // through the same handling as a finished download.
        if(!forceDownload && image.isCached()) {
            manager.postResult(request, 2);
        } else {
            manager.executor.execute(request.task);
        }
        return request;
    }

    public static void cancelDownloads(String path) {
        // Only tasks still waiting in the queue are seen, because running downloads have left
        // taskQueue. The array cast holds because submit is the only caller of execute, and it
        // always passes a DownloadTask.
        final DownloadTask[] taskArray = getInstance().taskQueue.toArray(new DownloadTask[0]);
        for (DownloadTask task : taskArray) {
            final DownloadRequest request = task.request;
            if (request.image.getHashedPath().equals(path)) {
                synchronized (PhotoDownloader.class) {
                    if (request.task.worker != null) {
                        request.task.worker.interrupt();
                    }
                }
                getInstance().executor.remove(request.task);
                Crashlytics.log(Log.DEBUG, "PhotoDownloadManager", "[CANCEL] Photo " + Uri.parse(request.image.url).toString());
            }
        }
    }

    public final void postResult(DownloadRequest request, int code) {
        // The code becomes Message.what, matching the DOWNLOAD_ constants, and the request travels
        // in obj.
        Message.obtain(this.handler, code, request).sendToTarget();
    }

    static final class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message inputMessage) {
            final DownloadRequest request = (DownloadRequest) inputMessage.obj;
            final UriImage image = request.image;
            switch (inputMessage.what) {
                case DOWNLOAD_STARTED:
                    Crashlytics.log(Log.DEBUG, "PhotoDownloadManager", "Starting download image from " + Uri.parse(request.image.url).toString());
                    break;
                case DOWNLOAD_SUCCESS:
                    Crashlytics.log(Log.DEBUG, "PhotoDownloadManager", "[SUCCESS] Downloaded: " + Uri.parse(request.image.url).toString());
                    FileUtils.renameFile(image.getDownloadPath(), image.getCachePath());
                    // This is posted before request.image is cleared below, since the event
                    // carries the image.
                    App.getEventBus().post(new UriImageSelection(request.image, false));
                    request.image = null;
                    request.destination = null;
                    if(serviceRef != null) {
                        final Service service = serviceRef.get();
                        if(service != null) {
                            // stopSelf with a start id stops the service only if that id is its
                            // latest start, so an earlier request finishing leaves the service
                            // running.
                            service.stopSelf(request.startId);
                        }
                    }
                    // The request returns to the pool only after its fields are cleared, ready for
                    // the next submit.
                    instance.pendingPool.offer(request);
                    break;
                case DOWNLOAD_FAILED:
                    Crashlytics.log(Log.DEBUG, "PhotoDownloadManager", "[FAILED] " + Uri.parse(request.image.url).toString());
                    FileUtils.deleteFile(image.getDownloadPath());
                    App.getEventBus().post(new UriImageSelection(request.image, true));
                    request.image = null;
                    request.destination = null;
                    if(serviceRef != null) {
                        final Service service = serviceRef.get();
                        if(service != null) {
                            service.stopSelf(request.startId);
                        }
                    }
                    instance.pendingPool.offer(request);
                    break;
                default:
                    super.handleMessage(inputMessage);
                    break;
            }
        }
    }

    private final static int DOWNLOAD_STARTED = 1;
    private final static int DOWNLOAD_SUCCESS = 2;
    private final static int DOWNLOAD_FAILED = -1;
}
