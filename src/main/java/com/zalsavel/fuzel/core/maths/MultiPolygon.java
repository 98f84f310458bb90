/*
 * Groups Polygon objects into one GeoObject; clone deep-copies each polygon, and the whole list
 * travels through a Parcel as one written list.
 */
package com.zalsavel.fuzel.core.maths;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MultiPolygon extends GeoObject {

	static int ZERO_VALUE = 0, ONE_VALUE = 1, TEN_VALUE = 10, THREE_VALUE = 3;
	static public final Parcelable.Creator<MultiPolygon> CREATOR = new Parcelable.Creator<MultiPolygon>() {
		@Override
		public final MultiPolygon createFromParcel(Parcel source) {
			MultiPolygon obj = new MultiPolygon();
			obj.readFromParcel(source);
			return obj;
		}

		@Override
		public final MultiPolygon[] newArray(int size) {
			return new MultiPolygon[size];
		}
	};

	public List<Polygon> polygons;

	@Override
	public Object clone() throws CloneNotSupportedException {
		MultiPolygon result = new MultiPolygon();
		result.polygons = new ArrayList<Polygon>();
		if (this.polygons != null && this.polygons.size() > 0) {
			for (Polygon polygon : this.polygons) {
				// Polygon.copy builds new Point objects with the same ids, so the clone shares no
				// points with this object; a null or empty list yields an empty list.
				result.polygons.add(polygon.copy());
			}
		}
		return result;
	}

	public MultiPolygon() {

	}

	public MultiPolygon(List<Polygon> polygons) {
		this.polygons = polygons;
	}

	/**
	 * The byte argument is ignored; it only gives this constructor a signature distinct from the
	 * List<Polygon> one, because both parameter types erase to List.
	 */
	public MultiPolygon(List<LineSegment> edges, byte param) {
		Polygon p = new Polygon(edges);
		this.polygons = new ArrayList<Polygon>();
		this.polygons.add(p);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(this.polygons);
	}

	@Override
	public final void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		// readList appends, so entries already in a non-null list stay ahead of the ones read.
		if (this.polygons == null) {
			this.polygons = new ArrayList<Polygon>();
		}
		source.readList(this.polygons, LineSegment.class.getClassLoader());
	}
}
