/*
 * PhotoQueue whose first entries are the photos already usable and whose other entries arrive
 * later as event-bus posts. fillQueue runs from the superclass constructor. It maps each photo id
 * to its list position and queues, with status 0, cached photos and photos whose metadata has both
 * target sizes. The two subscribers each append one entry per event, with status 1 when the
 * event's selected flag is set and 0 otherwise.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.util.List;

public final class EventPhotoQueue extends PhotoQueue {
    private static final boolean loggingEnabled = PhotoQueueDebug.enabled;

    public EventPhotoQueue(List<PhotoItem> photos) {
        super(photos);
    }

    @Subscribe
    public final void onPhotoDownloadedEvent(UriImageSelection event) {
        QueueEntry photo = new QueueEntry();
        photo.photo = event.image;
        // PhotoDownloader posts selected false after a finished download and true after a failed
        // one, so these become status 0 and status 1.
        photo.status = event.selected ? 1 : 0;
        enqueue(photo);
    }

    @Subscribe
    public final void onFaceDetectedEvent(SelectablePhoto p) {
        QueueEntry photo = new QueueEntry();
        photo.photo = p.photo;
        photo.status = p.selected ? 1 : 0;
        enqueue(photo);
    }

    @Override
    protected final void fillQueue() {
        synchronized (lock) {
            if (!ListUtils.isEmpty(photos)) {
                int index = 0;
                for (PhotoItem item : photos) {
                    indexByKey.put(item.getId(), index);
                    ++index;

                    // check if photo is cached in local storage
                    if (item instanceof UriImage && ((UriImage) item).isCached()) {
                        // cache hit, photo is ready
                        queue.add(new QueueEntry(item, 0));
                    } else {
                        final PhotoManager pm = PhotoManager.getInstance();
                        final ImageInfo pInfo = pm.getPhotoMeta(item);
                        if(pInfo != null && (pInfo.targetWidth != -1) &&
                                (pInfo.targetHeight != -1)) {
                            queue.add(new QueueEntry(item, 0));
                        }
                    }
                }
                if(loggingEnabled) {
                    // Example: with 5 photos and 3 of them ready, this logs 2 as still
                    // outstanding.
                    Crashlytics.log(Log.DEBUG, "PhotoQueue", (photos.size() - queue.size()) + "photo(s) need to be downloaded/pre-processed");
                }
            }
        }
    }
}
