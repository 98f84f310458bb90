/*
 * Holds three double coefficients on top of the GeoObject base and makes them parcelable; CREATOR
 * restores one by building an empty Line and reading the coefficients back into it.
 */
package com.zalsavel.fuzel.core.maths;

import android.os.Parcel;
import android.os.Parcelable;

public class Line extends GeoObject {

	static public final Parcelable.Creator<Line> CREATOR = new Creator<Line>() {
        @Override
        public Line createFromParcel(Parcel in) {
            Line obj = new Line();
            obj.readFromParcel(in);
            return obj;
        }

        @Override
        public Line[] newArray(int size) {
            return new Line[size];
        }
    };

	public double coefficientA, coefficientB, coefficientC;

	/**
	 * The no-argument form leaves all three coefficients at zero and is the one CREATOR uses
	 * before reading.
	 */
	public Line() {}

    public Line(double A, double B, double C) {
        this.coefficientA = A;
        this.coefficientB = B;
        this.coefficientC = C;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// The base state goes first, then A, B and C; readFromParcel reads in exactly this order,
		// so changing one side without the other shifts the values.
		super.writeToParcel(dest, flags);
        dest.writeDouble(this.coefficientA);
        dest.writeDouble(this.coefficientB);
        dest.writeDouble(this.coefficientC);
    }

	@Override
	public final void readFromParcel(Parcel source)
    {
        super.readFromParcel(source);
        this.coefficientA = source.readDouble();
        this.coefficientB = source.readDouble();
        this.coefficientC = source.readDouble();
    }

}
