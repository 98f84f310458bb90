/*
 * Hands out photos in the order they become ready, not in list order. Subclasses seed the queue in
 * fillQueue, which this constructor runs after setting the fields, and later entries arrive
 * through enqueue. take waits on lock until an entry exists at nextIndex. Once as many entries as
 * photos have been taken, it returns a status 2 end marker.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PhotoQueue implements PhotoSource {
    /**
     * Read once when the class loads, so changing PhotoQueueDebug.enabled later has no effect
     * here.
     */
    private static final boolean loggingEnabled = PhotoQueueDebug.enabled;
    protected List<PhotoItem> photos;
    protected List<QueueEntry> queue;
    protected int nextIndex;
    protected Map<String, Integer> indexByKey;
    protected Object lock;

    public PhotoQueue(List<PhotoItem> photos) {
        this.photos = photos;
        this.queue = new ArrayList<QueueEntry>();
        this.nextIndex = 0;
        this.indexByKey = new HashMap<String, Integer>();
        this.lock = new Object();
        // Called last because subclass implementations use the photos list, the map, the queue and
        // the lock.
        fillQueue();
    }

    @Override
    public final QueueEntry take() {
        QueueEntry ret = null;

        // Every photo has already been handed out, so it returns a null photo with status 2
        // instead of blocking.
        if(nextIndex >= photos.size()) {
            if(loggingEnabled) {
                Crashlytics.log(Log.DEBUG, "PhotoQueue", "Queue is empty");
            }
            ret = new QueueEntry(null, 2);
        } else {
            while(ret == null) {
                synchronized (lock) {
                    // Entries are never removed, so nextIndex also counts how many have been
                    // taken.
                    if (nextIndex < queue.size()) {
                        if(loggingEnabled) {
                            Crashlytics.log(Log.DEBUG, "PhotoQueue", "Next photo retrieved");
                        }
                        ret = queue.get(nextIndex);
                        if(loggingEnabled) {
                            Crashlytics.log(Log.DEBUG, "PhotoQueue", "Returned code: " + ret.status);
                        }
                        ++nextIndex;
                    } else {
                        try {
                            // Woken by enqueue's notify. The loop checks again, so an interrupt
                            // only prints and then waits again.
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            if (loggingEnabled) {
                                Logger.logError("PhotoQueue", "Some errors occur while waiting for next photo!");
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public final void enqueue(QueueEntry photo) {
        synchronized (lock) {
            if(loggingEnabled) {
                Crashlytics.log(Log.DEBUG, "PhotoQueue", "New photo queued");
            }
            queue.add(photo);
            lock.notify();
        }
    }

    protected abstract void fillQueue();

    public static final class QueueEntry {
        // photo to be retrieved
        public PhotoItem photo;
        // download status
        public int status;

        public QueueEntry() {
            // Starts with status -1, and callers set photo and status afterwards.
            this(null, -1);
        }

        public QueueEntry(PhotoItem photo, int status) {
            this.status = status;
            this.photo = photo;
        }
    }
}
