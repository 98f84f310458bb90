/*
 * Loads rendered collage thumbnails into bitmap targets, with one shared loader for
 * ThumbnailMode.THUMBNAIL and one for every other mode. A caller builds an ImageRequest with
 * createRequest, may set its size and thumbnail flag, and then calls loadInto. If the thumbnail
 * file is already on disk, loadInto posts SUCCESS at once; otherwise it asks CollageThumbLoader to
 * generate the file and posts SUCCESS or FAILED from that callback. LoadResultHandler turns
 * SUCCESS into an asynchronous bitmap load through the owner's SharedBitmapLoader and forwards the
 * outcome to the caller's LoadListener. Targets are held only weakly throughout.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.core.photo.LocalPhoto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

public class CollageImageLoader {

    public static final class WeakTarget {
        WeakReference<BitmapContext> targetRef;

        WeakTarget(BitmapContext target) {
            targetRef = new WeakReference<>(target);
        }
    }

    public interface LoadListener {
        public void onLoaded();
        public void onFailed();
    }

    /**
     * Snapshot of an ImageRequest taken in loadInto and carried as the message object, so a later
     * setSize on the ImageRequest does not change a load already in flight.
     */
    public static final class LoadRequest {
        CollageImageLoader owner;
        CollageTemplate fuzel;
        WeakTarget target;
        LoadListener listener;
        int width;
        int height;
        boolean thumbnail;

        LoadRequest(CollageImageLoader owner, CollageTemplate fuzel, WeakTarget target, LoadListener listener, int width, int height, boolean thumbnail) {
            this.owner = owner;
            this.fuzel = fuzel;
            this.target = target;
            this.listener = listener;
            this.width = width;
            this.height = height;
            this.thumbnail = thumbnail;
        }
    }

    public static final class ImageRequest {
        CollageImageLoader owner;
        CollageTemplate fuzel;

        /**
         * -1 marks a size that was never set through setSize, and it is passed on unchanged to the
         * bitmap load.
         */
        int width = -1, height = -1;
        /**
         * When true, the watermarked thumbnail file is used and generation is requested with
         * highRes set.
         */
        public boolean thumbnail;

        WeakTarget targetHolder;
        LoadListener listener;

        ImageRequest(CollageImageLoader owner, CollageTemplate fuzel) {
            this.owner = owner;
            this.fuzel = fuzel;
        }

        public final ImageRequest setSize(int w, int h) {
            width = w;
            height = h;

            return this;
        }

        public final void loadInto(BitmapContext target, LoadListener listener) {
            if (target == null) {
                throw new IllegalArgumentException("Bitmap context must not be null.");
            }

            // Only a weak reference is kept, so a pending load does not keep the target alive.
            targetHolder = new WeakTarget(target);
            this.listener = listener;

            final LoadRequest reqObj = new LoadRequest(owner, fuzel, targetHolder, this.listener, width, height, thumbnail);
            File thumbFile;
            if (reqObj.thumbnail) {
                thumbFile = ProjectStorage.getWatermarkedThumbnailFile(reqObj.fuzel);
            } else {
                thumbFile = ProjectStorage.getThumbnailFile(reqObj.fuzel);
            }
            // Both branches deliver through the handler's message queue, so the listener is never
            // called from inside loadInto.
            if (thumbFile.exists()) {
                // immediate display
                handler.sendMessage(handler.obtainMessage(LoadResultHandler.SUCCESS, reqObj));
            } else {
                // use CollageThumbLoader
                CollageThumbLoader.getInstance().submit(reqObj.fuzel, reqObj.thumbnail, new CollageThumbLoader.ThumbCallback() {
                    @Override
                    public void onSuccess() {
                        handler.sendMessage(handler.obtainMessage(LoadResultHandler.SUCCESS, reqObj));
                    }

                    @Override
                    public void onFailure() {
                        handler.sendMessage(handler.obtainMessage(LoadResultHandler.FAILED, reqObj));
                    }
                });
            }
        }
    }

    static final class LoadResultHandler extends Handler {
        public static final int SUCCESS = 0x01;
        public static final int FAILED = 0x02;

        LoadResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case SUCCESS: {
                    final LoadRequest request = (LoadRequest) message.obj;
                    if (debug) {
                        Crashlytics.log(Log.DEBUG, tag, "load success: fuzelId=" + request.fuzel.fuzelId);
                    }
                    // If the target was collected in the meantime, nothing is loaded and the
                    // listener receives neither onLoaded nor onFailed.
                    BitmapContext target = request.target.targetRef.get();
                    if (target != null) {
                        // The path is recomputed with the same thumbnail-flag rule used in
                        // loadInto, so it names the file that was checked or generated there.
                        File imageFile;
                        if (request.thumbnail) {
                            imageFile = ProjectStorage.getWatermarkedThumbnailFile(request.fuzel);
                        } else {
                            imageFile = ProjectStorage.getThumbnailFile(request.fuzel);
                        }
                        LocalPhoto thumbPhoto = new LocalPhoto(imageFile.getAbsolutePath());
                        // Package-level ImageRequest, not the nested class, built from the
                        // snapshot's width and height.
                        unnamed.ImageRequest imageSize = new unnamed.ImageRequest(request.width, request.height);
                        final TaskCallback bitmapLoadingListener = new TaskCallback() {
                            @Override
                            public void onComplete() {
                                if (request.listener != null) {
                                    request.listener.onLoaded();
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (request.listener != null) {
                                    request.listener.onFailed();
                                }
                            }
                        };
                        // An NABImageView also gets the same callback as its task listener, in
                        // addition to the one passed to the loader.
                        if (target instanceof NABImageView) {
                            ((NABImageView)target).setTaskListener(bitmapLoadingListener);
                        }
                        request.owner.loader.loadAsyncWithListener(target, thumbPhoto, imageSize, bitmapLoadingListener);
                    }
                    break;
                }
                case FAILED: {
                    LoadRequest request = (LoadRequest) message.obj;
                    if (debug) {
                        Crashlytics.log(Log.DEBUG, tag, "load failed: fuzelId=" + request.fuzel.fuzelId);
                    }
                    if (request.listener != null) {
                        request.listener.onFailed();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Render task owned by one loader. Its primary bitmap comes from the collage pool for the
     * loader's mode, and onStop calls open() on that bitmap after the base stop, when the pool
     * returned one.
     */
    static final class CancelableLoadTask extends BaseRenderer {

        CancelableLoadTask(ThumbnailMode mode) {
            primaryBitmap = AppBitmapPools.getInstance().getCollagePool(mode);
        }

        @Override
        public final void onStop() {
            super.onStop();

            if (primaryBitmap != null) {
                primaryBitmap.open();
            }
        }
    }

    private static final boolean debug = BuildFlags.debug;
    private static final String tag = CollageImageLoader.class.getSimpleName();
    private static CollageImageLoader thumbnailInstance, fullInstance;

    /**
     * Synchronized so that concurrent first calls still create only one instance per mode;
     * THUMBNAIL maps to one instance and every other mode shares the second.
     */
    public static synchronized CollageImageLoader getInstance(ThumbnailMode mode) {
        CollageImageLoader loader;

        if (mode == ThumbnailMode.THUMBNAIL) {
            if (thumbnailInstance == null) {
                thumbnailInstance = new CollageImageLoader(mode);
            }
            loader = thumbnailInstance;
        } else {
            if (fullInstance == null) {
                fullInstance = new CollageImageLoader(mode);
            }
            loader = fullInstance;
        }

        return loader;
    }

    /**
     * Created during class initialization with that thread's looper, so the load results of every
     * instance are handled on the thread that first used this class.
     */
    static final Handler handler = new LoadResultHandler(Looper.myLooper());

    public SharedBitmapLoader loader;
    private CollageImageLoader() { }

    private CollageImageLoader(ThumbnailMode mode) {
        // A single-thread executor makes the bitmap loads of one mode run one at a time.
        loader = new SharedBitmapLoader(Executors.newFixedThreadPool(1), new CancelableLoadTask(mode));
    }

    public final ImageRequest createRequest(CollageTemplate fuzel) { return new ImageRequest(this, fuzel); }

}
