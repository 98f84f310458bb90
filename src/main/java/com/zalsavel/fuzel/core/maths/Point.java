/*
 * A 2D coordinate with an int id and two flags, convex and inverted. Segments, polygons and
 * corners link to points by id, so copy and the Parcel form keep the id, while the public
 * coordinate constructors draw a fresh one from IdGenerator.
 */
package com.zalsavel.fuzel.core.maths;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

import unnamed.GeometryMath;
import unnamed.IdGenerator;

public class Point extends GeoObject {
	private static Pattern COORDINATE_PATTERN = Pattern.compile("(\\d+)-(\\d+)");

	static public final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
		@Override
		public final Point createFromParcel(Parcel source) {
			return new Point(source);
		}

		@Override
		public final Point[] newArray(int size) {
			return new Point[size];
		}
	};
	public double coordX, coordY;
	public boolean convex = false;
	public boolean inverted;

	public Point() {
		super();
		super.id = IdGenerator.nextRequestId();
	}

	public Point(double coordX, double coordY) {
		super();
		this.coordX = coordX;
		this.coordY = coordY;
		super.id = IdGenerator.nextRequestId();
	}

	public Point(Parcel source) {
		super();
		this.readFromParcel(source);
	}

	/**
	 * 拷贝当前Point对象
	 *
	 * @return 新对象
	 */
	public final Point copy() {
		// Keeps id, coordinates and both flags, so the copy passes equals against the original.
		Point point = new Point(this.id, this.coordX, this.coordY);
		point.convex = this.convex;
		point.inverted = this.inverted;
		return point;
	}

	private Point(int id, double coordX, double coordY) {
		// The delegated constructor draws and assigns a fresh id; the next line replaces it with
		// the given one.
		this(coordX, coordY);
		super.id = id;
	}

	/**
	 * 拷贝当前Point对象
	 *
	 * @return 新对象
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	@Override
	public boolean equals(Object obj) {
		// Two points are equal only if GeometryMath.samePoint accepts them and their convex, id
		// and inverted values all match.
		if (obj == null || !(obj instanceof Point)) {
			return false;
		}
		Point p = (Point) obj;
		return GeometryMath.samePoint(this, p) && this.convex == p.convex && this.id == p.id && this.inverted == p.inverted;
	}

	@Override
	public final int getId() {
		return super.id;
	}

	@Override
	public final void setId(int id) {
		// Also resets inverted to false; setIdAndInverted sets both together.
		this.setIdAndInverted(id, false);
	}

	public final void setIdAndInverted(int id, boolean inverted) {
		super.id = id;
		this.inverted = inverted;
	}

	public final void setCoordinates(double coordX, double coordY) {
		this.coordX = coordX;
		this.coordY = coordY;
	}

	/**
	 * 通过字符串解析出点对象
	 */
	public static Point parse(String str) {
		double coordx = 0, coordy = 0;
		// Splits on braces, commas and semicolons, so toString's "{3.0, 4.0}" yields "", "3.0", "
		// 4.0" and parses to (3.0, 4.0); fewer than three parts give (0, 0).
		String[] array = str.split("[{,;}]");
		if (array.length >= 3) {
			coordx = Double.valueOf(array[1]);
			coordy = Double.valueOf(array[2]);
		}
		return new Point(coordx, coordy);
	}

	public final void translate(double tx, double ty) {
		this.coordX += tx;
		this.coordY += ty;
	}

	public void scale(double sx, double sy) {
		this.coordX *= sx;
		this.coordY *= sy;
	}

	@Override
	public final void readFromParcel(Parcel source) {
		// Reads id, X and Y in the order writeToParcel writes them; convex and inverted are not
		// parcelled and keep their defaults.
		super.id = source.readInt();
		this.coordX = source.readDouble();
		this.coordY = source.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(super.id);
		dest.writeDouble(this.coordX);
		dest.writeDouble(this.coordY);
	}

	@Override
	public String toString() {
		return "{" + this.coordX + ", " + this.coordY + "}";
	}
}
