/*
 * Holds the working state of a point-based transform gesture: reference points with the distances
 * and vectors between them, and running scale, rotation and translation split into base and
 * current parts. reset returns everything to identity with null points. setPoints starts a new
 * gesture from an origin and two points and measures origin-to-A and A-to-B.
 */
package unnamed;

import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Vector;

public final class TransformState {
    public Point pointB;

    public Point pointA1;

    public Point pointB1;

    public Point origin;

    public int index;

    public Vector vectorBC;

    public Vector vectorAnchor;

    public Vector vectorAnchorAlt;

    public int mode;

    public Point pointA;

    public int stateCode;

    public Vector vectorAB;

    public Point originCopy;

    public float distanceAB;

    public float currentScale;

    public float currentRotation;

    public float distanceBC;

    public float currentX;

    public float currentY;

    public float baseRotation;

    public float pendingRotation;

    public float baseScale;

    public boolean finished;

    /**
     * These three fields are package-private; getTotalX and getTotalY add the base offsets to the
     * current ones.
     */
    boolean locked;

    float baseX;

    float baseY;

    public TransformState() {
        this.reset();
    }

    /**
     * Restores identity: scales 1, rotations, offsets and distances 0, flags false, and every
     * point and vector null.
     */
    public final void reset() {
        this.stateCode = -2147483646;
        this.mode = 0;
        this.index = 0;
        this.locked = false;
        this.finished = false;
        this.currentScale = 1;
        this.currentX = 0;
        this.currentY = 0;
        this.currentRotation = 0;
        this.distanceAB = 0;
        this.distanceBC = 0;
        this.pendingRotation = 0;
        this.baseRotation = 0;
        this.baseScale = 1;
        this.baseX = 0;
        this.baseY = 0;
        this.pointA = null;
        this.pointB = null;
        this.origin = null;
        this.pointA1 = null;
        this.pointB1 = null;
        this.originCopy = null;
        this.vectorAB = null;
        this.vectorBC = null;
        this.vectorAnchor = null;
        this.vectorAnchorAlt = null;
    }

    public final void setPoints(Point origin, Point a, Point b, float rotation) {
        this.origin = origin;
        this.pointA = a;
        this.pointB = b;
        // The origin-to-A distance and vector are recomputed only when both points exist;
        // otherwise the earlier values stay.
        if (pointA != null && this.origin != null) {
            this.distanceAB = (float) GeometryMath.distanceTo(this.origin, this.pointA);
            this.vectorAB = GeometryMath.vectorBetween(this.origin, this.pointA);
        }
        // vectorBC and distanceBC measure from pointA to pointB.
        if (this.pointA != null && pointB != null) {
            this.vectorBC = GeometryMath.vectorBetween(this.pointA, this.pointB);
            this.distanceBC = (float) GeometryMath.distanceTo(this.pointA, this.pointB);
        }

        // copy of the origin
        this.originCopy = new Point(this.origin.coordX, this.origin.coordY);

        // A1 and B1 start as fresh points, separate from A and B.
        this.pointA1 = new Point();
        this.pointB1 = new Point();

        // baseScale is left as it was, so a previous gesture's scale carries over while the
        // current values restart at identity.
        this.baseRotation = rotation;
        this.currentScale = 1;
        this.currentRotation = 0;
        this.currentX = 0;
        this.currentY = 0;
        this.baseX = 0;
        this.baseY = 0;

    }

    public final float getTotalX() {
        // For example, baseX 10 and currentX 5 give 15.
        return this.baseX + this.currentX;
    }

    public final float getTotalY() {
        return this.baseY + this.currentY;
    }

    @Override
    public final String toString() {
        // O1 in the output is originCopy.
        return String.format("cScale: %f, cRotate: %f, cX: %f, cY: %f, bScale: %f, bRotate: %f, bX: %f, bY: %f, A:%s, B:%s, O:%s, A1:%s, B1:%s, O1:%s",
                this.currentScale,
                this.currentRotation,
                this.currentX,
                this.currentY,
                this.baseScale,
                this.baseRotation,
                this.baseX,
                this.baseY,
                this.pointA,
                this.pointB,
                this.origin,
                this.pointA1,
                this.pointB1,
                this.originCopy);
    }


}
