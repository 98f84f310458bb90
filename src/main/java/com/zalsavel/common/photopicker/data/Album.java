/*
 * Holds an album's path, name, id, type, thumbnail, timestamps, server photo count and ordered
 * photo list. Fields carry Parceler property names, and Album$$Parcelable reads and writes them
 * directly. The type defaults to UNDEFINED and the list starts empty.
 */
package com.zalsavel.common.photopicker.data;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;
import org.parceler.ParcelProperty;

@Parcel
public class Album {
    @ParcelProperty("albumPath") String mAlbumPath;
    @ParcelProperty("thumbnail") PhotoItem mThumbnail;
    /**
     * These values are boxed, so null can mean unset and the parcel wrapper writes a -1 marker for
     * it.
     */
    @ParcelProperty("serverPhotoCount") Integer mServerPhotoCount;
    @ParcelProperty("createdTime")
    Long mCreatedTime;
    @ParcelProperty("name") String mName;
    @ParcelProperty("id") String mId;
    /**
     * The public constructor can set this to null, and a null type parcels as a null string.
     */
    @ParcelProperty("type") AlbumType mType = AlbumType.UNDEFINED;
    @ParcelProperty("photos") ArrayList<PhotoItem> mPhotos = new ArrayList<PhotoItem>();
    @ParcelProperty("updatedTime")
    Long mUpdatedTime;

    public enum AlbumType {
        UNDEFINED,
        LOCAL,
        FACEBOOK,
        INSTAGRAM,
        FLICKR,
    }

    protected Album() {
        mType = AlbumType.UNDEFINED;
    }

    public void loadPhotosAsync(Callback callback) { }

    public interface Callback { }

    public Album(AlbumType type) {
        mType = type;
    }

    public String getAlbumPath() {
        return mAlbumPath;
    }

    public void setAlbumPath(String albumPath) {
        mAlbumPath = albumPath;
    }

    public List<PhotoItem> getPhotos() {
        // Returns the live list, so a caller's edits change the album itself.
        return mPhotos;
    }

    public PhotoItem getPhotoAt(int pos) {
        // Throws IndexOutOfBoundsException when pos is outside 0 to getPhotoCount() - 1.
        return mPhotos.get(pos);
    }

    public int getPhotoCount() {
        return mPhotos.size();
    }

    public void clearPhotoList() {
        mPhotos.clear();
    }

    public void addPhoto(PhotoItem photo) {
        mPhotos.add(photo);
    }

    public void addPhotoList(List<PhotoItem> photoList) {
        // Appends in order without removing duplicates; a null list makes ArrayList.addAll throw
        // NullPointerException.
        mPhotos.addAll(photoList);
    }

    public AlbumType getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public PhotoItem getThumbnail() {
        // A missing thumbnail becomes an empty LocalPhoto and is stored, so this method never
        // returns null and later calls return the same object.
        if (mThumbnail == null)
            mThumbnail = new LocalPhoto();
        return mThumbnail;
    }

    public void setThumbnail(PhotoItem thumb) {
        mThumbnail = thumb;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Long getUpdatedTime() {
        return mUpdatedTime;
    }

    public void setUpdatedTime(Long updatedTime) {
        mUpdatedTime = updatedTime;
    }

    public Long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(Long createdTime) {
        mCreatedTime = createdTime;
    }

    public Integer getServerPhotoCount() { return mServerPhotoCount; }

    public void setServerPhotoCount(Integer serverPhotoCount) { mServerPhotoCount = serverPhotoCount;}

}
