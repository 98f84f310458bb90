package com.zalsavel.common.photopicker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.PhotoListSelection;
import unnamed.PhotoListSnapshot;

/**
 * Keeps track of a list of chosen photos and their thumbnails, and has multiple listeners,
 * notified on modifications to the list.
 */
public class ChosenPhotoDataSource implements Parcelable {
    private List<Listener> listeners;
    /**
     * Keyed by hashed path. photos and thumbnails are parallel lists, so thumbnails.get(i) belongs
     * to photos.get(i). Every add and remove must keep all three in step.
     */
    private ConcurrentHashMap<String, PhotoItem> photosById = new ConcurrentHashMap<String, PhotoItem>();
    public List<PhotoItem> photos = new ArrayList<PhotoItem>();
    public List<PhotoItem> thumbnails = new ArrayList<PhotoItem>();

    /**
     * Creates an empty photo collection.
     */
    public ChosenPhotoDataSource() {

    }

    /**
     * Creates a photo collection initialized with the provided list of photos, in order.
     */
    public ChosenPhotoDataSource(List<PhotoItem> photos) {
        // Listeners are not notified here. Duplicates and photos beyond the limit of 100 are
        // dropped silently.
        this();
        for (PhotoItem photo : photos) {
            addPhoto(photo, false);
        }
    }

    /**
     * Recreates a photo collection without an intact photo list, usually as a result of having
     * been parceled.
     */
    public ChosenPhotoDataSource(Parcel in) {
        // Only the map is parceled, so order follows map iteration rather than the original order.
        // Every thumbnail is rebuilt as a LocalThumbnail, whatever the photo type, and no
        // listeners survive.
        photosById = (ConcurrentHashMap<String,PhotoItem>) in.readSerializable();
        photos = new ArrayList<PhotoItem>(photosById.values());
        thumbnails = new ArrayList<PhotoItem>(photos.size());
        for (PhotoItem item : photos) {
            thumbnails.add(new LocalThumbnail(item));
        }
    }

    /**
     * Adds a photo if it's not already present and the limit has not been reached.
     */
    public final boolean addPhoto(PhotoItem photo, boolean byUserInteraction) {
        // The limit is 100 photos. onLimitReached fires only for user additions. Callers get false
        // both here and for a duplicate.
        if (photos.size() >= 100) {
            if (byUserInteraction && this.listeners != null) {
                for (Listener listener : listeners) {
                    listener.onLimitReached();
                }
            }
            return false;
        }
        final boolean duplicate;
        // Duplicates are detected by hashed path, not by object identity.
        if (!(duplicate = photosById.containsKey(photo.getHashedPath()))) {
            photosById.put(photo.getHashedPath(), photo);
            photos.add(photo);
            // The thumbnail type follows the photo type: a UriImage uses its thumbUrl, and a
            // LocalPhoto gets a LocalThumbnail.
            if (photo instanceof UriImage) {
                thumbnails.add(new UriImage(((UriImage) photo).thumbUrl));
            } else if (photo instanceof LocalPhoto) {
                thumbnails.add(new LocalThumbnail(photo));
            } else {
                thumbnails.add(photo);
            }
            if (byUserInteraction) {
                int index = photos.indexOf(photo);

                if (listeners != null) {
                    for (Listener listener : listeners) {
                        listener.onPhotoAdded(photo, index);
                    }
                }
                // The selection event is posted only for user additions, while removal always
                // posts its event.
                BaseNABApp.getEventBus().post(new PhotoListSelection(photos, photo));

            }
        }
        return !duplicate;
    }

    /**
     * Removes a photo by its hashed path, if present.
     */
    public final boolean removePhoto(String key) {
        boolean removed;
        if (removed = photosById.containsKey(key)) {
            final PhotoItem photo = photosById.remove(key);
            // The index is taken before removal so the same position can be dropped from
            // thumbnails.
            int index = photos.indexOf(photo);
            photos.remove(photo);
            thumbnails.remove(index);

            if (listeners != null) {
                for (Listener listener : listeners) {
                    listener.onPhotoRemoved(photo, index);
                }
            }

            BaseNABApp.getEventBus().post(new PhotoListSnapshot(photos, photo));
        }
        return removed;
    }

    /**
     * Returns true if the photo with the provided key is present, false otherwise.
     */
    public final boolean containsPhoto(String key) {
        return photosById.containsKey(key);
    }

    /**
     * Synchronized for the lazy creation of the list. The copy-on-write list lets a listener
     * unregister during notification without a ConcurrentModificationException.
     */
    public final synchronized void addListener(Listener listener) {
        if (this.listeners == null) {
            this.listeners = new CopyOnWriteArrayList<Listener>();
        }
        this.listeners.add(listener);
    }

    public final synchronized void removeListener(Listener listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Returns the number of photos present in this data source.
     */
    public final int getCount() {
        return photos.size();
    }

    public final PhotoItem getPhoto(int index) {
        return photos.get(index);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes a serialized data source (photo map only).
     */
    public void writeToParcel(Parcel dest, int flags) {
        // List order, thumbnails and listeners are not written.
        dest.writeSerializable(photosById);
    }

    public static final Parcelable.Creator<ChosenPhotoDataSource> CREATOR = new Parcelable.Creator<ChosenPhotoDataSource>() {
        public ChosenPhotoDataSource createFromParcel(Parcel in) {
            return new ChosenPhotoDataSource(in);
        }

        public ChosenPhotoDataSource[] newArray(int size) {
            return new ChosenPhotoDataSource[size];
        }
    };

    public interface Listener {
        /**
         * Indicates that a photo has been added.
         * @param photo The photo added.
         */
        void onPhotoAdded(PhotoItem photo, int index);

        /**
         * Indicates that a photo has been removed.
         * @param photo The photo removed.
         */
        void onPhotoRemoved(PhotoItem photo, int index);

        /**
         * Indicates that the datasource has reached its maximum limit, and the
         * preceding addition has been ignored.
         */
        void onLimitReached();
    }
}
