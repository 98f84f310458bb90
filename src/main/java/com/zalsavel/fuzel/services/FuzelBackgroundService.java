/*
 * Runs as a started service that sends each incoming intent to a task by its "task-type" extra.
 * Package and photo downloads and their cancellation go to PackageDownloader and PhotoDownloader,
 * a DETECT_FACES request starts a CleanupThread, and metadata requests are queued as messages on a
 * private HandlerThread. DetectionHandler takes those messages one at a time, reads or computes
 * each photo's size and face data, posts a SelectablePhoto event and stops the service for that
 * message's start ID. onCreate builds the handler and hands this service to both downloaders, so
 * it must run before any task arrives. onDestroy ends the handler thread.
 */
package com.zalsavel.fuzel.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.FaceDetector;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppEnvironment;
import unnamed.BitmapPreProcessor;
import unnamed.BitmapUtils;
import unnamed.CleanupThread;
import unnamed.DecodeUtils;
import unnamed.ImageInfo;
import unnamed.IoUtils;
import unnamed.Logger;
import unnamed.PackageDownloader;
import unnamed.MutablePair;
import unnamed.PhotoDownloader;
import unnamed.PhotoManager;
import unnamed.SelectablePhoto;

/**
 * Handles package downloads, photo downloads and photo metadata / face detection tasks.
 * <p/>
 * Use {@link #startFaceDetection()} to start the service's background thread.
 */
public class FuzelBackgroundService extends Service {

    /**
     * Bound to the FaceDetection thread's looper in onCreate, so META_POPULATE work runs off the
     * main thread and in arrival order.
     */
    private DetectionHandler handler;
    /**
     * The photo object queued for each path hash: a cancel request brings its own copy of the
     * photo, while the handler matches queued messages by the object they hold.
     */
    private final Map<String, PhotoItem> queuedPhotos = new HashMap<>();
    /**
     * Created in the synchronized DETECT_FACES branch only while it is null; while it is non-null,
     * further DETECT_FACES requests start nothing.
     */
    public CleanupThread faceDetectionThread;

    /** Represents job for this service **/
    public static final class TaskType {

        /** Package downloading **/
        public static final int PACKAGE_DOWNLOAD = 0;
        /** Download a photo **/
        public static final int RENDER_COMPLETE_IMAGE = 1;
        /** Cancel all photo downloads with matching cache ID **/
        public static final int CANCEL_DOWNLOAD = 2;
        /** Populate dimension info (i.e. width and height) and face bounds for a photo **/
        public static final int META_POPULATE = 3;
        /** Cancel {@link #META_POPULATE} **/
        public static final int CANCEL_META_POPULATE = 4;
        /** Start the background thread if it isn't running yet **/
        public static final int DETECT_FACES = 5;

    }

    @Override
    public void onCreate() {
        // Background priority keeps decoding and face detection from competing with the UI thread.
        // The thread must be started before getLooper can hand back its looper.
        HandlerThread thread = new HandlerThread("FaceDetection",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new DetectionHandler(thread.getLooper(), this);

        // Both downloaders get this service here, before any onStartCommand call can send work to
        // them.
        PackageDownloader.attachService(this);
        PhotoDownloader.setService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 matches no case, so a null intent or one without the extra does nothing except return
        // the redelivery flag.
        int taskType = -1;
        if (intent != null) {
            taskType = intent.getIntExtra("task-type", -1);
        }
        switch (taskType) {
            case TaskType.PACKAGE_DOWNLOAD:
                // The start ID travels with the request; the package id becomes -1 when its extra
                // is absent.
                PackageDownloader.enqueue(startId,
                        intent.getIntExtra("package-id", -1),
                        intent.getStringExtra("package-type"),
                        intent.getStringExtra("package-name"),
                        intent.getStringExtra("url"));
                break;
            case TaskType.RENDER_COMPLETE_IMAGE:
                UriImage uria = intent.getParcelableExtra("uri-image");
                boolean force = intent.getBooleanExtra("force-redownload", false);
                String path = intent.getStringExtra("image-path");
                // Without an explicit "image-path", the image's own name is used as the path.
                if (path == null && uria != null) {
                    path = uria.name;
                }
                // A missing "uri-image" submits nothing.
                if (uria != null) {
                    PhotoDownloader.submit(uria, startId, force, path);
                }
                break;
            case TaskType.CANCEL_DOWNLOAD:
                // A missing list is ignored; otherwise each cache id is cancelled on its own.
                List<String> cacheIds = intent.getStringArrayListExtra("cache-id-list");
                if (cacheIds != null) {
                    for (String cacheId : cacheIds) {
                        PhotoDownloader.cancelDownloads(cacheId);
                    }
                }
                break;
            case TaskType.DETECT_FACES:
                // Synchronized on the service so two requests can't both see null and start two
                // threads.
                synchronized (this) {
                    if (faceDetectionThread == null) {
                        faceDetectionThread = new CleanupThread(this, startId);
                        faceDetectionThread.start();
                    }
                }
                break;
            case TaskType.META_POPULATE:
                PhotoItem item = intent.getParcelableExtra("local-image");
                // arg1 carries this startId so the handler can stop the service for exactly this
                // request. The photo is the message object, which is also the token
                // CANCEL_META_POPULATE matches on, found again through its path hash.
                Message msg = handler.obtainMessage();
                msg.arg1 = startId;
                msg.what = TaskType.META_POPULATE;
                msg.obj = item;
                if (item != null) {
                    queuedPhotos.put(item.getPathHash(), item);
                }
                handler.sendMessage(msg);
                break;
            case TaskType.CANCEL_META_POPULATE:
                item = intent.getParcelableExtra("local-image");
                // Looked up by path hash because the intent carries a fresh photo object, while
                // removeMessages matches obj by identity; only the instance that was queued can
                // remove its message.
                PhotoItem queued = item == null ? null : queuedPhotos.remove(item.getPathHash());
                // A null photo passes null as the token, and removeMessages then drops every
                // queued META_POPULATE message. A photo with no queued entry removes nothing.
                if (item == null || queued != null) {
                    handler.removeMessages(TaskType.META_POPULATE, queued);
                }
                break;
        }
        // If the process is killed, the system redelivers the intent for each start ID that hasn't
        // been stopped.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the FaceDetection thread; messages still queued are dropped and
        // never post an event.
        handler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Starts this service with the {@link TaskType#DETECT_FACES} task.
     */
    public static void startFaceDetection() {
        // Uses the application context, so callers don't need an activity.
        Intent intent = new Intent(App.getContext(), FuzelBackgroundService.class);
        intent.putExtra("task-type", TaskType.DETECT_FACES);
        App.getContext().startService(intent);
    }

    /**
     * Message handler used to run face detection
     */
    static final class DetectionHandler extends Handler {
        /**
         * Weak, so queued messages don't keep a destroyed service alive. Once the service is
         * collected, a message is dropped without posting an event or calling stopSelf.
         */
        private WeakReference<Service> serviceRef;

        public DetectionHandler(Looper looper, Service service) {
            super(looper);
            serviceRef = new WeakReference<Service>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            Service service = serviceRef.get();
            if (service != null) {
                // A null photo skips all work but still posts an event and stops the service for
                // this start ID.
                PhotoItem photo = (PhotoItem)msg.obj;
                if (photo != null) {
                    PhotoManager manager = PhotoManager.getInstance();
                    // The shared manager's executor is set here, before its bitmapPool is used
                    // below.
                    manager.executor = BitmapPreProcessor.getInstance();
                    BitmapPreProcessor executor = manager.executor;
                    MutablePair<Integer,Integer> targetWH = null;
                    boolean debug = BitmapPreProcessor.DEBUG;
                    if (debug) Crashlytics.log(Log.DEBUG, "BitmapPreProcessor",
                            "Detect faces only, without copy-ing/transform-ing the photo");
                    ImageInfo meta = PhotoManager.getInstance().getPhotoMeta(photo);
                    // -1 in either target dimension means no target size is stored yet, which
                    // forces the decode path.
                    if (meta != null && meta.targetWidth != -1 && meta.targetHeight != -1) {
                        targetWH = new MutablePair<Integer,Integer>(meta.targetWidth,
                                meta.targetHeight);
                    }
                    // target size already known: just store it
                    if (targetWH != null) {
                        photo.setAnchor(targetWH.first, targetWH.second);
                    } else {
                        // decode the photo and run face detection
                        String path = photo.name;
                        // A null or empty path skips decoding; the event is still posted.
                        if (!TextUtils.isEmpty(path)) {
                            AppEnvironment environment = AppEnvironment.getInstance();
                            // This cache size is the limit passed to computeSampleSize below.
                            int maxCollageWidth = environment.getCacheSize();
                            FileInputStream stream = null;
                            try {
                                // The one descriptor serves both decodes because
                                // decodeFileDescriptor leaves its position unchanged, so the file
                                // doesn't need reopening.
                                stream = new FileInputStream(path);
                                FileDescriptor fd = stream.getFD();

                                // read the photo bounds only
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                // Fills outWidth and outHeight without allocating pixels.
                                opts.inJustDecodeBounds = true;
                                BitmapFactory.decodeFileDescriptor(fd, null, opts);

                                int maxWH = BitmapPreProcessor.computeSampleSize(opts.outWidth,
                                        opts.outHeight, maxCollageWidth);
                                BitmapFactory.Options option =
                                        BitmapPreProcessor.createDecodeOptions(fd,
                                                Bitmap.Config.RGB_565, 480000,
                                                executor.bitmapPool);
                                DecodeUtils.enableMutable(option);
                                // A failed decode leaves temp null; its next use then throws and
                                // ends in the catch below.
                                Bitmap temp = BitmapFactory.decodeFileDescriptor(fd, null, option);

                                if (debug) Crashlytics.log(Log.DEBUG, "BitmapPreProcessor",
                                        "Decoded bitmap size: " +
                                                temp.getWidth() + ", " + temp.getHeight());

                                // fix bitmap in case it's not rotated appropriately
                                boolean bitmapIsNew = false;
                                // A null matrix means the EXIF data needs no correction, and temp
                                // is used as decoded.
                                Matrix oriented = BitmapUtils.getExifRotationMatrix(
                                        temp.getWidth(), temp.getHeight(), photo.name);
                                if (oriented != null) {
                                    if (debug) Crashlytics.log(Log.DEBUG, "BitmapPreProcessor",
                                            "Photo is not oriented correctly, fixing...");
                                    Bitmap original = temp;
                                    if (executor.bitmapPool != null) {
                                        // The pooled bitmap has temp's width and height swapped
                                        // and is reconfigured to RGB_565 to match the decode
                                        // config.
                                        Bitmap newTemp = executor.bitmapPool
                                                .obtain(temp.getHeight(), temp.getWidth(), true);
                                        newTemp.reconfigure(newTemp.getWidth(),
                                                newTemp.getHeight(), Bitmap.Config.RGB_565);
                                        BitmapUtils.transformBitmap(temp, newTemp, oriented);
                                        // Marks temp as pool-owned, so it goes back to the pool
                                        // instead of being plainly recycled.
                                        bitmapIsNew = true;

                                        temp = newTemp;
                                    } else {
                                        temp = Bitmap.createBitmap(temp, 0, 0,
                                                temp.getWidth(), temp.getHeight(), oriented,
                                                false);
                                    }
                                    // as soon as the new bitmap is generated, recycle the old one
                                    if (original != option.inBitmap) {
                                        // The reused inBitmap is skipped here because it is
                                        // released once, at the end.
                                        BitmapPreProcessor.recycleBitmap(original,
                                                executor.bitmapPool);
                                    }
                                }

                                // after that, detect faces
                                FaceDetector.Face[] faceList = new FaceDetector.Face[1];
                                // faceList has one slot, so at most one face is recorded; faces
                                // holds the returned count.
                                int faces = BitmapPreProcessor.detectFaces(temp, executor.bitmapPool,
                                        faceList);
                                // recycle temp
                                if (temp != option.inBitmap) {
                                    // Skipped while temp is still the inBitmap, which the next
                                    // step releases.
                                    if (bitmapIsNew) {
                                        BitmapPreProcessor.recycleBitmap(temp,
                                                executor.bitmapPool);
                                    } else {
                                        temp.recycle();
                                    }
                                }
                                // recycle inBitmap (again!)
                                BitmapPreProcessor.recycleBitmap(option.inBitmap, executor.bitmapPool);

                                // translate resized face coordinates to face coords for collage
                                meta = PhotoManager.getInstance().getPhotoMeta(photo);
                                // Meta is read again after detection. With no meta, -1 is passed
                                // for both dimensions.
                                targetWH = null;
                                if (meta != null) {
                                    targetWH = new MutablePair<Integer,Integer>(meta.width,
                                            meta.height);
                                }
                                // The last argument uses integer division: an inSampleSize of 4
                                // and a maxWH of 2 pass 2, and a maxWH larger than inSampleSize
                                // passes 0.
                                BitmapPreProcessor.applyFaceDetection(photo,
                                        targetWH != null ? targetWH.first : -1,
                                        targetWH != null ? targetWH.second : -1,
                                        faceList, faces, option.inSampleSize / maxWH);
                            } catch (Exception e) {
                                // Exceptions are swallowed and logged only in debug builds. The
                                // photo is then left without face data, but the event and stopSelf
                                // below still run.
                                if (BitmapPreProcessor.DEBUG) {
                                    Logger.logWarning("BitmapPreProcessor", e);
                                }
                            } finally {
                                // Closes the stream on every path, including after an exception.
                                IoUtils.closeQuietly(stream);
                            }
                        }

                    }
                }
                // Posted for every handled message, successful or not, so listeners hear about
                // each photo.
                App.getEventBus().post(new SelectablePhoto(photo));
                // stopSelf with a start ID stops the service only if no later start has arrived,
                // so pending requests keep it running.
                service.stopSelf(msg.arg1);
            }
        }
    }
}
