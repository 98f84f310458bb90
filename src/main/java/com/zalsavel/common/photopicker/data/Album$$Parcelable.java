/*
 * Wraps an Album so it can travel in an Android Parcel, writing each field in a fixed order and
 * reading the fields back in that same order into a new Album. A leading -1 or 1 marks a null or
 * present album, and the boxed numbers use the same marker. The photo list is written as its size
 * or -1, and the enum travels by name. CREATOR rebuilds wrappers from parcels, and getParcel hands
 * back the wrapped album.
 */
package com.zalsavel.common.photopicker.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class Album$$Parcelable implements Parcelable, ParcelWrapper<com.zalsavel.common.photopicker.data.Album> {

@SuppressWarnings("UnusedDeclaration")
public static final Parcelable.Creator<Album$$Parcelable> CREATOR = new Parcelable.Creator<Album$$Parcelable>() {
@Override
public Album$$Parcelable createFromParcel(Parcel parcel) {
return new Album$$Parcelable(parcel);
}
@Override
public Album$$Parcelable[] newArray(int size) {
return new Album$$Parcelable[size];
}
};

private Album album$$0;

public Album$$Parcelable(Parcel parcel$$2) {
// -1 means the album was null; any other marker is followed by the album fields.
album$$0 = (parcel$$2.readInt() == -1) ? null : readcom_zalsavel_common_photopicker_data_Album(parcel$$2);
}

public Album$$Parcelable(Album album$$2) {
album$$0 = album$$2;
}

@Override
public Album getParcel() {
return album$$0;
}

@Override
public void writeToParcel(Parcel parcel$$0, int flags) {
if (album$$0 == null) {
parcel$$0.writeInt(-1);
} else {
parcel$$0.writeInt(1);
writecom_zalsavel_common_photopicker_data_Album(album$$0, parcel$$0, flags);
}
}

/**
 * A Parcel has no field names, so this order must match the read method exactly; inserting a field
 * here alone would shift every later read, for example mName would receive mId's string.
 */
private void writecom_zalsavel_common_photopicker_data_Album(Album album, Parcel parcel$$1, int flags) {
parcel$$1.writeString(album.mAlbumPath);
parcel$$1.writeParcelable(album.mThumbnail, flags);
if (album.mServerPhotoCount == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeInt(album.mServerPhotoCount);
}
if (album.mCreatedTime == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeLong(album.mCreatedTime);
}
parcel$$1.writeString(album.mName);
parcel$$1.writeString(album.mId);
// A null type is written as a null string and reads back as null.
parcel$$1.writeString(album.mType == null ? null : album.mType.name());
if (album.mPhotos == null) {
parcel$$1.writeInt(-1);
} else {
// An empty list writes 0 and reads back as an empty list; only a null list writes -1 and reads
// back as null.
parcel$$1.writeInt(album.mPhotos.size());
for (com.zalsavel.fuzel.core.photo.PhotoItem photoItem : album.mPhotos) {
parcel$$1.writeParcelable(photoItem, flags);
}
}
if (album.mUpdatedTime == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeLong(album.mUpdatedTime);
}
}

@Override
public int describeContents() {
return 0;
}

@SuppressWarnings("unchecked")
private com.zalsavel.common.photopicker.data.Album readcom_zalsavel_common_photopicker_data_Album(Parcel parcel$$3) {
Album album;
// The defaults set by the constructor do not survive, because every field, the photo list
// included, is overwritten from the parcel.
album = new Album();
album.mAlbumPath = parcel$$3.readString();
// This wrapper's class loader is used to resolve the concrete PhotoItem class stored in the
// parcel.
album.mThumbnail = (PhotoItem) parcel$$3.readParcelable(Album$$Parcelable.class.getClassLoader());
int int$$2 = parcel$$3.readInt();
if (int$$2 < 0) {
album.mServerPhotoCount = null;
} else {
album.mServerPhotoCount = parcel$$3.readInt();
}
int int$$3 = parcel$$3.readInt();
if (int$$3 < 0) {
album.mCreatedTime = null;
} else {
album.mCreatedTime = parcel$$3.readLong();
}
album.mName = parcel$$3.readString();
album.mId = parcel$$3.readString();
String string$$0 = parcel$$3.readString();
// Enum.valueOf throws IllegalArgumentException if the stored name is not an AlbumType constant.
album.mType = string$$0 == null ? null : (com.zalsavel.common.photopicker.data.Album.AlbumType) Enum.valueOf(com.zalsavel.common.photopicker.data.Album.AlbumType.class, string$$0);
int int$$4 = parcel$$3.readInt();
ArrayList arrayList$$1;
if (int$$4 < 0) {
arrayList$$1 = null;
} else {
arrayList$$1 = new ArrayList(int$$4);
for (int int$$5 = 0; int$$5 < int$$4; int$$5++) {
com.zalsavel.fuzel.core.photo.PhotoItem photoItem$$0;
photoItem$$0 = (PhotoItem) parcel$$3.readParcelable(Album$$Parcelable.class.getClassLoader());
arrayList$$1.add(photoItem$$0);
}
}
album.mPhotos = arrayList$$1;
int int$$6 = parcel$$3.readInt();
if (int$$6 < 0) {
album.mUpdatedTime = null;
} else {
album.mUpdatedTime = parcel$$3.readLong();
}
return album;
}

}
