/*
 * A Point that also carries two control-coordinate pairs and a vector; scale applies sx to every X
 * value and sy to every Y value, and scales vector too.
 */
package com.zalsavel.fuzel.core.maths;

public class ControlPoint extends Point {

    public double ctrlX1, ctrlY1, ctrlX2, ctrlY2;
    public Vector vector;

    @Override
    public final void scale(double sx, double sy) {
        this.coordX *= sx; this.coordY *= sy; this.ctrlX1 *= sx; this.ctrlX2 *= sx; this.ctrlY1 *= sy; this.ctrlY2 *= sy; this.vector.scale(sx, sy);
    }
}
