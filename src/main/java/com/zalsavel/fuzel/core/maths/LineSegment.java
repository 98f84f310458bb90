/*
 * A segment between two Point objects whose endpoints are matched by id rather than by
 * coordinates. It has helpers for its length, a point at a given distance along it and the
 * endpoint it shares with another segment, and it parcels the base state plus both endpoints.
 */
package com.zalsavel.fuzel.core.maths;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.GeometryMath;
import unnamed.IdGenerator;

public class LineSegment extends GeoObject {

	static public final Parcelable.Creator<LineSegment> CREATOR = new Parcelable.Creator<LineSegment>() {
        @Override
        public final LineSegment createFromParcel(Parcel in) {
            LineSegment obj = new LineSegment();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public final LineSegment[] newArray(int size) {
            return new LineSegment[size];
        }
    };

	public Point start, end;
	public boolean mirrored;

	public LineSegment() {
		this.mirrored = false;
	}

	public LineSegment(int lineplanid, Point pointA, Point pointB) {
		this.id = lineplanid;
		this.start = pointA;
		this.end = pointB;
		this.mirrored = false;
	}

	public LineSegment(Point start1, Point end1) {
		this.start = start1;
		this.end = end1;
		// Takes a fresh id from IdGenerator, whereas the three-argument constructor keeps a given
		// id, which is how copies preserve segment ids.
		this.id = IdGenerator.nextPhotoId();
		this.mirrored = false;
	}

	public final double length() {
		return GeometryMath.distance(this.start, this.end);
	}

	/**
	 * 返回沿着直线段、距离端点start为distance的点
	 * @param start 起点（本线段的一个端点）
	 * @param distance 距离
	 * @return 沿着直线段、距离start点为distance的点
	 */
	public final Point offsetPoint(Point start, double distance) {
		// Moves from start toward whichever endpoint has a different id: for a length-10 segment
		// and distance 4 the ratio is 0.4, the vector between the endpoints is scaled by 0.4 and
		// added to start's coordinates, and a zero length makes the ratio infinite or NaN.
		double ratio = distance / this.length();
		Vector v = GeometryMath.vectorBetween(start, start.id == this.start.id ? this.end : this.start);
		v.scale(ratio, ratio);
		return new Point(start.coordX + v.componentX, start.coordY + v.componentY);
	}

	/**
	 * @return 本线段与other共同的端点，没有则为null
	 */
	public final Point sharedEndpoint(LineSegment other) {
		// this.start is tested against both of other's endpoints first, so when both endpoints are
		// shared, start is the one returned.
		return this.start.id != other.start.id && this.start.id != other.end.id ? (this.end.id != other.start.id && this.end.id != other.end.id ? null : this.end) : this.start;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Only the two endpoints follow the base state; mirrored is not written, so a segment read
		// back has the constructor's false.
		dest.writeParcelable(this.start, flags);
		dest.writeParcelable(this.end, flags);
	}

	@Override
	public final void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		this.start = source.readParcelable(Point.class.getClassLoader());
		this.end = source.readParcelable(Point.class.getClassLoader());
	}

    @Override
    public String toString() {
        return "[" + this.start.toString() + " - " + this.end.toString() + "]";
    }

}
