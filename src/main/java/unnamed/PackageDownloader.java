/*
 * Queues package downloads on a two-thread executor and reports their progress as local broadcasts
 * from a single background handler thread. enqueue fills a pooled or new request and submits its
 * task; the task posts state messages through the request, and DownloadHandler turns each into a
 * PACKAGE_DOWNLOAD intent, then on success or failure clears the request, returns it to the pool
 * and asks the attached service to stop. That stop needs attachService to have been called.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PackageDownloader {
    private static final boolean debugEnabled = BuildFlags.debug;
    private static final String tag = PackageDownloader.class.getSimpleName();

    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    private final Queue<PackageDownloadRequest> requestPool = new LinkedBlockingQueue<PackageDownloadRequest>();
    /**
     * Two core and two maximum threads with an unbounded queue: at most two downloads run at once
     * and later ones wait in taskQueue.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 1, timeUnit, taskQueue);

    private static PackageDownloader instance = null;
    /**
     * A weak reference, so the downloader does not keep the service alive.
     */
    private static WeakReference<Service> serviceRef = null;
    /**
     * Must stay declared before the static block below, because the executor's initializer reads
     * it when the instance is built and would otherwise get null.
     */
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;
    private static NotificationManager notificationManager;

    Handler handler;

    static {
        // Placed after the null initializer of instance and after timeUnit, since static
        // initializers run in text order and an earlier block would be overwritten or see a null
        // unit.
        instance = new PackageDownloader();
    }

    private PackageDownloader() {
        HandlerThread thread = new HandlerThread("PackageDownloader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Messages are handled one at a time on this thread, so each request's broadcasts are sent
        // in the order sendState posted them.
        handler = new DownloadHandler(thread.getLooper());
    }

    static final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }

        /**
         * Sent through the application context, so a download that ends after the service has
         * stopped and been collected is still reported.
         */
        private static void broadcast(Intent intent) {
            LocalBroadcastManager.getInstance(BaseNABApp.getAppContext()).sendBroadcast(intent);
        }

        @Override
        public final void handleMessage(Message message) {
            PackageDownloadRequest result = (PackageDownloadRequest) message.obj;
            switch (message.what) {
                case 3: case -1:
                    PackageDownloader downloader;
                    if (message.what == 3) {
                        if (debugEnabled) {
                            Crashlytics.log(Log.DEBUG, tag, "[SUCCESS] Downloaded package: " + result.packageName);
                        }

                        Intent succeedIntent = new Intent("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD");
                        // package-id is taken from the state field, which holds the package id,
                        // before that field is reset to -1 below.
                        succeedIntent.putExtra("package-id", result.state);
                        succeedIntent.putExtra("download-state", 3);
                        broadcast(succeedIntent);

                        downloader = instance;
                        // Fields are cleared before pooling so a reused request starts empty;
                        // packageId and the bound task object are kept.
                        result.state = -1;
                        result.packageDirName = null;
                        result.packageName = null;
                        result.downloadUrl = null;
                        downloader.requestPool.offer(result);
                    } else {
                        if (debugEnabled) {
                            Crashlytics.log(Log.DEBUG, tag, "[FAILED] Package " + result.packageName);
                        }

                        Intent failedIntent = new Intent("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD");
                        failedIntent.putExtra("package-id", result.state);
                        failedIntent.putExtra("download-state", -1);
                        broadcast(failedIntent);

                        downloader = instance;
                        result.state = -1;
                        result.packageDirName = null;
                        result.packageName = null;
                        result.downloadUrl = null;
                        downloader.requestPool.offer(result);
                    }

                    if (serviceRef != null) {
                        Service service = serviceRef.get();
                        if (service != null) {
                            // stopSelf(int) stops the service only when the id matches its most
                            // recent start, so a service started again for another download keeps
                            // running.
                            service.stopSelf(result.packageId);
                        }
                    }
                    break;

                case 2:
                    Intent downloadingIntent = new Intent("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD");
                    downloadingIntent.putExtra("package-id", result.state);
                    downloadingIntent.putExtra("download-state", 2);
                    // The whole-number percent stored on the request by the task's progress
                    // listener.
                    downloadingIntent.putExtra("download-progress", result.progress);
                    broadcast(downloadingIntent);
                    break;

                case 1:
                    if (debugEnabled) {
                        Crashlytics.log(Log.DEBUG, tag, "Starting download package " + result.packageName);
                    }

                    Intent startedIntent = new Intent("com.zalsavel.fuzel.app.PACKAGE_DOWNLOAD");
                    startedIntent.putExtra("package-id", result.state);
                    startedIntent.putExtra("download-state", 1);
                    broadcast(startedIntent);
                    break;

                 default:
                     super.handleMessage(message);
                     break;
            }
        }
    }

    public static PackageDownloader getInstance() {
        return instance;
    }

    public static void attachService(Service service) {
        serviceRef = new WeakReference<Service>(service);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static boolean isQueued(int packageId) {
        boolean result = false;
        // Only waiting tasks sit in taskQueue; a task already running on one of the two threads is
        // not there, so a package being downloaded reports false. Every runnable enqueue submits
        // is a PackageDownloadTask, so the typed array copy holds them.
        PackageDownloadTask[] tasks = instance.taskQueue.toArray(new PackageDownloadTask[0]);
        for (PackageDownloadTask task : tasks) {
            if (task.request.state == packageId) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static PackageDownloadRequest enqueue(int timestamp, int packageId, String packageDirName, String packageName, String downloadUrl) {
        // Reuses a pooled request when one is free; its task stays bound to it from construction.
        PackageDownloadRequest request = instance.requestPool.poll();
        if (request == null) {
            request = new PackageDownloadRequest();
        }

        // Keeps only the low 32 bits of the millisecond clock, so the value wraps and can be
        // negative.
        request.timestamp = (int) System.currentTimeMillis();
        // The timestamp argument is stored as packageId and packageId as state; the handler and
        // isQueued read the package id from state.
        request.packageId = timestamp;
        request.state = packageId;
        request.packageDirName = packageDirName;
        request.packageName = packageName;
        request.downloadUrl = downloadUrl;

        instance.executor.execute(request.task);
        return request;
    }
}
