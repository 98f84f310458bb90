package com.zalsavel.fuzel.core.maths;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the geometry shapes: an id that travels with the shape through a Parcel.
 */
public class GeoObject implements Parcelable {

	public int id;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void readFromParcel(Parcel source) {
		this.id = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
