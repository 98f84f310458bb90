/*
 * A closed polygon stored as line segments in ring order, with a map from point id to Point kept
 * alongside. Its operations expect consecutive segments to share an endpoint by id and wrap past
 * the list ends through getAdjacentSegment: getVertices walks the ring, findPathBetween splits it
 * into the two ways round between two points, and splitSegment inserts a point. computeCorners
 * gives each vertex a radius from its shorter side, and copy rebuilds the whole graph on new Point
 * objects matched by id.
 */
package com.zalsavel.fuzel.core.maths;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.GeometryMath;
import unnamed.SegmentList;

/**
 * 多线段拟合的多边形
 */
public class Polygon extends GeoObject {

	static public final Parcelable.Creator<Polygon> CREATOR = new Parcelable.Creator<Polygon>() {
		@Override
		public final Polygon createFromParcel(Parcel source) {
			Polygon obj = new Polygon();
			obj.readFromParcel(source);
			return obj;
		}

		@Override
		public final Polygon[] newArray(int size) {
			return new Polygon[size];
		}
	};

	/**
	 * 多边形的边
	 */
	public List<LineSegment> segments;
	/**
	 * Keyed by point id, so an endpoint shared by two segments appears once.
	 */
	public Map<Integer, Point> pointsById;
	public double minimumSide = -1;
	public double maximumSide = -1;
	/**
	 * Largest radii that computeCorners accepted at reflex and convex vertices; the list
	 * constructors start them at 0.
	 */
	double maxReflexRadius;
	public double maxConvexRadius;
	public List<Corner> corners;
	public Point anchorPoint;

	public Polygon() {
	}

	public Polygon(List<LineSegment> segments) {
		this.segments = segments;
		this.pointsById = new HashMap<Integer, Point>();
		for (LineSegment segment : segments) {
			this.pointsById.put(segment.start.id, segment.start);
			this.pointsById.put(segment.end.id, segment.end);
		}
		this.maxConvexRadius = 0;
		this.maxReflexRadius = 0;
	}

	public Polygon(List<Point> points, byte arb) {
		this.pointsById = new HashMap<Integer, Point>();
		this.segments = new ArrayList<LineSegment>();
		// Closes the ring: points A, B, C give segments AB, BC and CA, each with a fresh id, and
		// every point is registered by its id.
		for (int i = 0; i < points.size(); ++i) {
			Point point1 = points.get(i);
			Point point2 = (i == points.size() - 1) ? points.get(0) : points.get(i + 1);
			this.pointsById.put(point1.id, point1);
			LineSegment segment = new LineSegment(point1, point2);
			this.segments.add(segment);
		}
		this.maxConvexRadius = 0;
		this.maxReflexRadius = 0;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	/**
	 * 拷贝对象
	 *
	 * @return 这个拷贝的关键之处在于LineSegment具有id属性，通过这个属性构建新的LineSegment对象时候，
	 * 将两个Point连接起来；同样，Point具有id属性，利用了这个属性保证了新创建的对象能够和旧对象保持一致
	 */
	protected final Polygon copy() throws CloneNotSupportedException {
		Polygon polygon = new Polygon();
		polygon.maxReflexRadius = this.maxReflexRadius;
		polygon.maxConvexRadius = this.maxConvexRadius;
		polygon.pointsById = new HashMap<Integer, Point>();
		// Point.copy keeps ids, so the new map has the same keys but fresh Point objects.
		if (this.pointsById != null && this.pointsById.size() > 0) {
			for (Point point : this.pointsById.values()) {
				polygon.pointsById.put(point.id, point.copy());
			}
		}
		polygon.segments = new ArrayList<LineSegment>();
		if (this.segments != null && this.segments.size() > 0) {
			for (int i = 0, l = this.segments.size(); i < l; i++) {
				LineSegment segment = this.segments.get(i);
				Point p1 = null, p2 = null;
				// Links the copies equal to this segment's endpoints under the old segment id;
				// because of the else-if one point fills only one end, and a segment with an end
				// left unmatched is not added.
				for (Point point : polygon.pointsById.values()) {
					if (point.equals(segment.start)) {
						p1 = point;
					} else if (point.equals(segment.end)) {
						p2 = point;
					}
					if (p1 != null && p2 != null) {
						LineSegment ls = new LineSegment(segment.id, p1, p2);
						ls.mirrored = segment.mirrored;
						polygon.segments.add(ls);
						break;
					}
				}
			}
		}
		polygon.corners = new ArrayList<Corner>();
		if (this.corners != null && this.corners.size() > 0) {
			// Corners are rebuilt the same way, matching pointA and pointB against the point
			// copies.
			for (Corner corner : this.corners) {
				Point p1 = null, p2 = null;
				for (Point point : polygon.pointsById.values()) {
					if (point.equals(corner.pointA)) {
						p1 = point;
					} else if (point.equals(corner.pointB)) {
						p2 = point;
					}
					if (p1 != null && p2 != null) {
						// Corner's constructor stores its argument as kind, so kind is replaced by
						// the original's on the next line.
						Corner newcorner = new Corner(corner.id);
						newcorner.kind = corner.kind;
						newcorner.angle = corner.angle;
						newcorner.radius = corner.radius;
						newcorner.pointA = p1;
						newcorner.pointB = p2;
						polygon.corners.add(newcorner);
						break;
					}
				}
			}
		}
		return polygon;
	}

	public final Point getPoint(int pointId) {
		return this.pointsById.get(pointId);
	}

	public final void setPoint(int pointId, Point point) {
		this.pointsById.put(pointId, point);
	}

	public final LineSegment getAdjacentSegment(int seg, boolean clockwise) {
		List<LineSegment> segs = this.segments;
		int segIndex;
		if (clockwise) {
			// Wraps at both ends: with 4 segments, index 3 clockwise gives 0 and index 0
			// counterclockwise gives 3.
			segIndex = (seg + 1) % this.segments.size();
		} else {
			segIndex = seg > 0 ? seg - 1 : this.segments.size() - 1;
		}
		return segs.get(segIndex);
	}

	/**
	 * 返回线段的下标
	 */
	public final int indexOf(LineSegment segment) {
		for (int i = 0; i < this.segments.size(); i++) {
			// Compares segment ids, not references; -1 means no match.
			if (this.segments.get(i).getId() == segment.getId()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 返回这个多边形的点集合
	 */
	public final List<Point> getVertices() {
		List<Point> points = new ArrayList<Point>();
		Point lastPoint = null;

		LineSegment s1 = this.segments.get(0);
		LineSegment s2 = this.segments.get(1);
		Point p;
		// p is the endpoint of segment 0 shared with segment 1, so at least two segments in ring
		// order are needed.
		if (s1.start.id == s2.start.id || s1.start.id == s2.end.id) {
			p = s1.start;
		} else {
			p = s1.end;
		}

		for (LineSegment segment : this.segments) {
			if (lastPoint == null) {
				// The first segment adds its far endpoint and then p; each later segment adds
				// whichever end differs from the last point added.
				if (p.id == segment.end.id) {
					points.add(segment.start);
					points.add(segment.end);
				} else {
					points.add(segment.end);
					points.add(segment.start);
				}
			} else {
				if (lastPoint.id == segment.start.id) {
					points.add(segment.end);
					lastPoint = segment.end;
				} else {
					points.add(segment.start);
					lastPoint = segment.start;
				}
				continue;
			}
			lastPoint = p;
		}
		// The walk ends back at the first vertex, which is dropped: segments AB, BC, CD, DA give
		// A, B, C, D, A and then A, B, C, D.
		points.remove(points.size() - 1);
		return points;
	}

	public final List<SegmentList> findPathBetween(Point p0, Point p1) {
		List<SegmentList> result = new ArrayList<SegmentList>();
		result.add(new SegmentList());
		result.add(new SegmentList());
		int segCount = this.segments.size();
		// p0 must touch at least two segments; the first starts list 0 and the second sets the
		// direction.
		List<LineSegment> touchedSegs = segmentsTouching(p0);
		LineSegment curseg = touchedSegs.get(0);
		LineSegment nextseg = touchedSegs.get(1);
		int segindex = indexOf(curseg);
		result.get(0).addSegment(curseg);
		// clockwise is false exactly when the second touching segment is next clockwise, so the
		// walk moves away from it.
		boolean clockwise = getAdjacentSegment(segindex, true).getId() != nextseg.getId();
		// Pass 0 adds segments to list 0 until GeometryMath.nearestEndpoint(p1, curseg) is
		// non-null; the loop update then sets p1 to p0, so pass 1 carries on in the same direction
		// into list 1 until it gets back to p0.
		for (int pi = 0; pi < 2; ++pi, p1 = p0) {
			while (GeometryMath.nearestEndpoint(p1, curseg) == null) {
				curseg = getAdjacentSegment(segindex, clockwise);
				result.get(pi).addSegment(curseg);
				segindex = (clockwise ? ((segindex + 1) % segCount) : (segindex > 0 ? (segindex - 1) : segCount - 1));
			}
			// Only after pass 0 is this next segment kept, as the first of list 1, with the index
			// moved onto it.
			curseg = getAdjacentSegment(segindex, clockwise);
			if (pi == 0) {
				result.get(1).addSegment(curseg);
				segindex = (clockwise ? ((segindex + 1) % segCount) : (segindex > 0 ? (segindex - 1) : segCount - 1));
			}
		}
		return result;
	}

	public final List<LineSegment> splitSegment(LineSegment line, Point splitPoint) {
		int segindex = indexOf(line);
		// Returns null when no segment with this id is in the list.
		if (segindex < 0 || segindex >= this.segments.size()) {
			return null;
		}
		int i = indexOf(line);
		LineSegment adjacent = getAdjacentSegment(i, true);
		Point shared = GeometryMath.nearestEndpoint(line.start, adjacent);
		// same is true when GeometryMath.nearestEndpoint finds nothing for line.start on the next
		// segment; then ss1 runs from start and ss2 from end, otherwise the roles swap.
		boolean same = shared == null;
		LineSegment ss1, ss2;
		if (same) {
			ss1 = new LineSegment(line.start, splitPoint);
		} else {
			ss1 = new LineSegment(line.end, splitPoint);
		}
		if (same) {
			ss2 = new LineSegment(line.end, splitPoint);
		} else {
			ss2 = new LineSegment(line.start, splitPoint);
		}
		// Both halves end at splitPoint and have new ids; they fill the old slot and the one after
		// it, so later indexes shift up by one.
		this.segments.set(i, ss1);
		this.segments.add(i + 1, ss2);

		List<LineSegment> result = new ArrayList<LineSegment>();
		result.add(ss1);
		result.add(ss2);
		return result;
	}

	public final int pointCount() {
		return this.pointsById != null ? this.pointsById.size() : 0;
	}

	/**
	 * 返回多边形中和指定的点是同一个point的线段
	 *
	 * @return 和指定的点是同一个point的线段
	 */
	public final List<LineSegment> segmentsTouching(Point point) {
		List<LineSegment> result = new ArrayList<LineSegment>();
		for (LineSegment segment : this.segments) {
			if (segment.start.id == point.id || segment.end.id == point.id) {
				result.add(segment);
			}
		}
		return result;
	}

	/**
	 * 返回这个多边形中x最小的点（x相同时取y最小的点）
	 *
	 * @return 这个多边形中x最小、其次y最小的点
	 */
	public final Point lowestPoint() {
		Point anchor = null;
		double ax = Double.MAX_VALUE, ay = Double.MAX_VALUE;
		for (Point point : this.pointsById.values()) {
			// Lowest x wins and ties go to lowest y: among (1, 5), (1, 2) and (3, 0) it picks (1,
			// 2); an empty map gives null.
			if (point.coordX < ax || (point.coordX == ax && point.coordY < ay)) {
				ay = point.coordY;
				ax = point.coordX;
				anchor = point;
			}
		}
		return anchor;
	}

	public final RectF boundingBox() {
		double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
		double miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		for (Point p : this.pointsById.values()) {
			if (p.coordX < minx) {
				minx = p.coordX;
			}
			if (p.coordX > maxx) {
				maxx = p.coordX;
			}
			if (p.coordY < miny) {
				miny = p.coordY;
			}
			if (p.coordY > maxy) {
				maxy = p.coordY;
			}
		}
		// Values are narrowed to float; with no points, left and top become positive infinity and
		// right and bottom negative infinity.
		return new RectF((float) minx, (float) miny, (float) maxx, (float) maxy);
	}

	/**
	 * 返回当前对象缩放后的新对象
	 *
	 * @return 新对象
	 */
	public final Polygon scaled(double factor) {
		Polygon result;
		// getVertices returns the points in ring order, which the point-list constructor needs to
		// rebuild the edges.
		List<Point> vertices = getVertices();
		List<Point> pcopy = new ArrayList<Point>();
		for (Point p : vertices) {
			pcopy.add(p.copy());
		}
		result = new Polygon(pcopy, (byte) 0);
		for (Point point : result.pointsById.values()) {
			// Scales about the origin, so (2, 3) with factor 2 becomes (4, 6); point ids are kept,
			// but segments are new and corners and radii are not carried over.
			point.scale(factor, factor);
		}
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Only the segment list follows the base state; pointsById, corners and radii are not
		// written.
		dest.writeList(this.segments);
	}

	@Override
	public final void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		if (this.segments == null) {
			this.segments = new ArrayList<LineSegment>();
		}
		source.readList(this.segments, LineSegment.class.getClassLoader());
	}

	@Override
	public String toString() {
		String result = "";
		for (LineSegment segment : this.segments) {
			result += segment.toString();
			result += " - ";
		}
		return result;
	}

	/**
	 * 计算每个顶点最大圆
	 */
	public final double computeCorners(List<Corner> corners) {
		if (corners != null) {
			// The caller's list is cleared and refilled with one corner per segment; passing null
			// only updates the radius maxima.
			corners.clear();
		}
		LineSegment l1, l2;
		l1 = this.segments.get(0);
		Line line = GeometryMath.toLine(l1);
		int size = this.segments.size();
		for (int i = 0; i < size; ++i) {
			l2 = this.getAdjacentSegment(i, true);
			Line l = GeometryMath.toLine(l2);
			Point point = l1.sharedEndpoint(l2);
			Corner corner = new Corner(point.id);
			// The trial radius is half the shorter side at the vertex: sides 6 and 10 give 3,
			// measured from the vertex along each side.
			double side = Math.min(l1.length(), l2.length());
			double radius = side / 2;
			Point pp1 = l1.offsetPoint(point, radius);
			Point pp2 = l2.offsetPoint(point, radius);
			// Perpendiculars through those two points to their own sides; the corner takes the
			// radius only if GeometryMath.intersect finds a meeting point, otherwise it keeps
			// Integer.MAX_VALUE.
			Line p1 = GeometryMath.perpendicularThrough(line, pp1);
			Line p2 = GeometryMath.perpendicularThrough(l, pp2);
			if (GeometryMath.intersect(p1, p2) != null) {
				corner.radius = radius;
				// The point's convex flag picks which maximum to raise; neither is reset here, so
				// repeated calls can only raise them.
				if (point.convex) {
					this.maxConvexRadius = this.maxConvexRadius < corner.radius ? corner.radius : this.maxConvexRadius;
				} else {
					this.maxReflexRadius = this.maxReflexRadius < corner.radius ? corner.radius : this.maxReflexRadius;
				}
			}
			if (corners != null) {
				corners.add(corner);
			}
			// The current side and its Line become the previous ones for the next vertex, so each
			// Line is built once.
			l1 = l2;
			line = l;
		}
		return this.maxReflexRadius;
	}

	/**
	 * 每个顶点的属性
	 */
	public static class Corner extends GeoObject {
		/**
		 * 从Polygon设置进来的值
		 */
		public int kind;
		public double radius;
		public double angle;
		public Point pointA;
		public Point pointB;
		public Point center;

		/**
		 * Stores param as kind and starts radius at Integer.MAX_VALUE, the value computeCorners
		 * leaves when no radius fits.
		 */
		public Corner(int param) {
			this.kind = param;
			this.radius = Integer.MAX_VALUE;
		}

		@Override
		public String toString() {
			String str1 = (this.pointA != null) ? this.pointA.toString() : "null";
			String str2 = (this.pointB != null) ? this.pointB.toString() : "null";
			return "[" + str1 + "-" + this.angle + "-" + str2 + "]";
		}
	}

	public final static class CornerPrinter {

		public Polygon polygon;
		public int index;

		public CornerPrinter(Polygon polygon) {
			this.polygon = polygon;
		}

		@Override
		public final String toString() {
			String deb = "";
			for (Corner corner : this.polygon.corners) {
				deb += corner.toString();
			}
			return deb;
		}
	}

}
