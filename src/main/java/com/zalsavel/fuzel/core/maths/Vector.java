/*
 * A two-component vector with per-axis scaling and a length, parcelled as the base state followed
 * by X and Y.
 */
package com.zalsavel.fuzel.core.maths;

import android.os.Parcel;
import android.os.Parcelable;

public class Vector extends GeoObject {

	static public final Parcelable.Creator<Vector> CREATOR = new Parcelable.Creator<Vector>() {
        @Override
        public final Vector createFromParcel(Parcel in) {
			return new Vector(in);
        }

        @Override
        public final Vector[] newArray(int size) {
            return new Vector[size];
        }
    };

    public double componentX, componentY;

    public Vector(double x, double y) {
        this.componentX = x;
        this.componentY = y;
    }

	public final double magnitude() {
		// Euclidean length: (3, 4) gives 5.
		return Math.sqrt(this.componentX * this.componentX + this.componentY * this.componentY);
	}

    public final void scale(double scaleX, double scaleY) {
        // Each axis takes its own factor, so (2, 3) scaled by (2, 0.5) becomes (4, 1.5).
        this.componentX *= scaleX;
        this.componentY *= scaleY;
    }

	public Vector(Parcel source) {
		super();
		this.readFromParcel(source);
	}

	@Override
	public final void readFromParcel(Parcel source) {
		// Reads the base state, then X and Y, matching the order writeToParcel writes them.
		super.readFromParcel(source);
		this.componentX = source.readDouble();
		this.componentY = source.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
        dest.writeDouble(this.componentX);
        dest.writeDouble(this.componentY);
	}
}
