/*
 * Parses a layout graph from JSON and can copy, serialize and resize it. Points are keyed by id,
 * and line segments join two points. Molds are MultiPolygons built from paths of line ids, and
 * control points are optional. loadData resolves lines against the points parsed just before, and
 * molds against those lines, so the three sections are read in that order. copy rebuilds the same
 * graph with new objects, resolving copied molds against the copied lines. resize scales points
 * and control points relative to the size last applied.
 */
package unnamed;

import android.text.TextUtils;

import com.zalsavel.fuzel.core.maths.ControlPoint;
import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.maths.Vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShapeLayout extends Element {
    public int layoutId;
    /**
     * Keyed by point id; line segments hold references to these same Point objects.
     */
    public Map<Integer, Point> points = new HashMap();
    public Map<Integer, LineSegment> lines = new HashMap();
    public List<MultiPolygon> molds = new ArrayList();
    /**
     * Maps mold id to the same MultiPolygon objects held in molds; copy rebuilds molds from this
     * map.
     */
    public Map<String, MultiPolygon> moldById = new HashMap();
    Map<Integer, ControlPoint> controlPoints;
    /**
     * Size last applied by resize; both start at 1, matching the unit coordinates fromJson loads.
     */
    double scaleY = 1.0d;
    double scaleX = 1.0d;

    /** Orders polygons so that enclosing polygons come before the ones they contain. */
    static final class PolygonContainmentComparator implements Comparator {
        private PolygonContainmentComparator() {
        }

        @Override
        public final int compare(Object first, Object second) {
            Polygon polygon = (Polygon) first;
            Polygon otherPolygon = (Polygon) second;
            if (polygon == otherPolygon) {
                return 0;
            }
            return polygon.boundingBox().contains(otherPolygon.boundingBox()) ? -1 : 1;
        }
    }

    @Override
    public final JsonConvertible fromJson(JSONObject json) throws JSONException {
        this.layoutId = json.getInt("layoutID");
        // Passing 1.0 for both maxima makes loadData flag points and edges on the unit square; for
        // example, a point at (1, 0) becomes convex.
        loadData(json.getJSONObject("data"), 1.0d, 1.0d);
        return this;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public final ShapeLayout copy() {
        ShapeLayout shapeLayout = new ShapeLayout();
        shapeLayout.layoutId = this.layoutId;
        shapeLayout.scaleX = this.scaleX;
        shapeLayout.scaleY = this.scaleY;
        if (this.points != null && this.points.size() > 0) {
            for (Point point : this.points.values()) {
                // Copied points are keyed by each point's own id, not by the key the point had in
                // this map.
                shapeLayout.points.put(Integer.valueOf(point.id), point.copy());
            }
        }
        if (this.lines != null && this.lines.size() > 0) {
            for (Integer lineId : this.lines.keySet()) {
                LineSegment lineSegment = this.lines.get(lineId);
                Point previousEnd = null;
                Point startPoint = null;
                // Find the copied points matching the segment's end points
                for (Point candidate : shapeLayout.points.values()) {
                    if (lineSegment.start.equals(candidate)) {
                        startPoint = candidate;
                        candidate = previousEnd;
                    } else if (!lineSegment.end.equals(candidate)) {
                        candidate = previousEnd;
                    }
                    if (startPoint != null && candidate != null) {
                        LineSegment copiedSegment = new LineSegment(lineId.intValue(), startPoint, candidate);
                        copiedSegment.mirrored = lineSegment.mirrored;
                        shapeLayout.lines.put(lineId, copiedSegment);
                        break;
                    }
                    previousEnd = candidate;
                }
            }
        }
        if (this.molds != null && this.molds.size() > 0) {
            shapeLayout.molds = new ArrayList();
            shapeLayout.moldById = new HashMap();
            // Walks moldById rather than molds, so the copy holds one mold per id, in the map's
            // iteration order. Molds added without an id through addMold are not carried over.
            for (String moldId : this.moldById.keySet()) {
                MultiPolygon multiPolygon = this.moldById.get(moldId);
                List polygons = new ArrayList();
                int polygonCount = multiPolygon.polygons.size();
                for (int i = 0; i < polygonCount; i++) {
                    Polygon polygon = multiPolygon.polygons.get(i);
                    List segments = new ArrayList();
                    List<LineSegment> sourceSegments = polygon.segments;
                    int segmentCount = sourceSegments.size();
                    for (int j = 0; j < segmentCount; j++) {
                        // Segments are looked up by id among the copied lines, so copied polygons
                        // share the copied segment objects instead of the originals.
                        segments.add(shapeLayout.lines.get(Integer.valueOf(sourceSegments.get(j).getId())));
                    }
                    polygons.add(new Polygon(segments));
                }
                MultiPolygon copiedMold = new MultiPolygon(polygons);
                shapeLayout.molds.add(copiedMold);
                shapeLayout.moldById.put(moldId, copiedMold);
            }
        }
        if (this.controlPoints != null) {
            shapeLayout.controlPoints = new HashMap();
            for (Integer controlPointId : this.controlPoints.keySet()) {
                ControlPoint controlPoint = this.controlPoints.get(controlPointId);
                ControlPoint copiedControlPoint = new ControlPoint();
                // Each control point gets a new Vector with the same components, so scaling the
                // copy leaves the original untouched.
                copiedControlPoint.setIdAndInverted(controlPoint.id, true);
                copiedControlPoint.vector = controlPoint.vector != null
                        ? new Vector(controlPoint.vector.componentX, controlPoint.vector.componentY) : null;
                copiedControlPoint.ctrlX1 = controlPoint.ctrlX1;
                copiedControlPoint.ctrlY1 = controlPoint.ctrlY1;
                copiedControlPoint.ctrlX2 = controlPoint.ctrlX2;
                copiedControlPoint.ctrlY2 = controlPoint.ctrlY2;
                shapeLayout.controlPoints.put(controlPointId, copiedControlPoint);
            }
        }
        return shapeLayout;
    }

    public final void putPoint(int pointId, Point point) {
        this.points.put(Integer.valueOf(pointId), point);
    }

    public final void putLine(LineSegment lineSegment) {
        this.lines.put(Integer.valueOf(lineSegment.getId()), lineSegment);
    }

    public final void putLines(List<LineSegment> list) {
        for (LineSegment lineSegment : list) {
            putLine(lineSegment);
        }
    }

    /**
     * Adds to molds only; moldById is not updated, so such molds have no id and are left out by
     * copy.
     */
    public final void addMold(MultiPolygon multiPolygon) {
        if (this.molds != null) {
            this.molds.add(multiPolygon);
        }
    }

    /**
     * Produces an object keyed by the point id as a string, each entry holding pointID and the
     * point's string form.
     */
    public final JSONObject pointsToJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Integer pointId : this.points.keySet()) {
            JSONObject pointJson = new JSONObject();
            pointJson.put("pointID", pointId);
            pointJson.put("value", this.points.get(pointId).toString());
            json.put(String.valueOf(pointId), pointJson);
        }
        return json;
    }

    /**
     * Each line entry records its endpoints by their point ids, mirroring the lineForLineID input
     * that loadData reads.
     */
    public final JSONObject linesToJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Integer lineId : this.lines.keySet()) {
            LineSegment lineSegment = this.lines.get(lineId);
            JSONObject lineJson = new JSONObject();
            lineJson.put("lineID", lineId);
            lineJson.put("point1ID", lineSegment.start.id);
            lineJson.put("point2ID", lineSegment.end.id);
            json.put(String.valueOf(lineId), lineJson);
        }
        return json;
    }

    /**
     * moldById is replaced, while points, lines and molds keep any existing entries and gain the
     * parsed ones. Nothing at all is read unless pointForPointID is present, and then
     * lineForLineID and molds are required.
     */
    public final void loadData(JSONObject data, double maxX, double maxY) throws JSONException {
        this.moldById = new HashMap();
        JSONObject pointsJson = data.optJSONObject("pointForPointID");
        if (pointsJson != null) {
            for (JSONObject pointJson : ValueParsers.toJsonObjectMap(pointsJson).values()) {
                Point point = Point.parse(pointJson.getString("value"));
                // The point's id comes from pointID; the key of the enclosing JSON map is not
                // used.
                point.setIdAndInverted(pointJson.getInt("pointID"), true);
                // Points lying on a corner of the layout
                point.convex = (point.coordX == 0.0d && point.coordY == 0.0d) || ((point.coordX == 0.0d && point.coordY == maxY) || ((point.coordX == maxX && point.coordY == 0.0d) || (point.coordX == maxX && point.coordY == maxY)));
                this.points.put(Integer.valueOf(point.id), point);
            }
            for (JSONObject lineJson : ValueParsers.toJsonObjectMap(data.getJSONObject("lineForLineID")).values()) {
                int startId = lineJson.getInt("point1ID");
                int endId = lineJson.getInt("point2ID");
                // Endpoints are looked up among the points parsed above, so a line can only
                // reference point ids present in pointForPointID.
                LineSegment lineSegment = new LineSegment(this.points.get(Integer.valueOf(startId)), this.points.get(Integer.valueOf(endId)));
                lineSegment.setId(lineJson.getInt("lineID"));
                // Segments lying on an edge of the layout
                lineSegment.mirrored = (lineSegment.start.coordY == 0.0d && lineSegment.start.coordY == lineSegment.end.coordY) || ((lineSegment.start.coordY == maxY && lineSegment.start.coordY == lineSegment.end.coordY) || ((lineSegment.start.coordX == 0.0d && lineSegment.start.coordX == lineSegment.end.coordX) || (lineSegment.start.coordX == maxX && lineSegment.start.coordX == lineSegment.end.coordX)));
                this.lines.put(Integer.valueOf(lineSegment.getId()), lineSegment);
            }
            JSONArray moldsJson = data.getJSONArray("molds");
            for (int i = 0; i < moldsJson.length(); i++) {
                List polygons = new ArrayList();
                String moldId = ValueParsers.optStringOrNull(moldsJson.getJSONObject(i), "moldID");
                // A mold with a missing or empty moldID gets a fresh UUID, so every parsed mold is
                // also registered in moldById.
                if (TextUtils.isEmpty(moldId)) {
                    moldId = IdGenerator.newUuid();
                }
                JSONArray paths = moldsJson.getJSONObject(i).getJSONArray("lineIDPaths");
                for (int j = 0; j < paths.length(); j++) {
                    List segments = new ArrayList();
                    JSONArray path = paths.getJSONArray(j);
                    for (int k = 0; k < path.length(); k++) {
                        int lineId = path.getInt(k);
                        // Each path becomes one polygon whose segments follow the listed line ids
                        // in order.
                        segments.add(this.lines.get(Integer.valueOf(lineId)));
                    }
                    polygons.add(new Polygon(segments));
                }
                if (polygons.size() > 1) {
                    Collections.sort(polygons, new PolygonContainmentComparator());
                }
                MultiPolygon multiPolygon = new MultiPolygon(polygons);
                this.molds.add(multiPolygon);
                if (!TextUtils.isEmpty(moldId)) {
                    this.moldById.put(moldId, multiPolygon);
                }
            }
            JSONArray controlPointsJson = data.optJSONArray("controlPoints");
            if (controlPointsJson != null) {
                this.controlPoints = new HashMap();
                for (int i = 0; i < controlPointsJson.length(); i++) {
                    JSONObject controlJson = controlPointsJson.getJSONObject(i);
                    ControlPoint controlPoint = new ControlPoint();
                    // The id is read with optInt, so a missing id becomes 0.
                    controlPoint.setIdAndInverted(controlJson.optInt("controlpPointID"), true);
                    JSONObject directionJson = controlJson.getJSONObject("controlDirection");
                    String directionType = directionJson.optString("directionType", null);
                    Vector vector;
                    // A missing direction type or "vector" reads dx and dy into a Vector; any
                    // other type leaves the vector null.
                    if (directionType != null && !directionType.equals("vector")) {
                        directionType.equals("orthogonal");
                        vector = null;
                    } else {
                        double dx = directionJson.getDouble("dx");
                        double dy = directionJson.getDouble("dy");
                        vector = new Vector(dx, dy);
                    }
                    controlPoint.vector = vector;
                    // optDouble yields NaN for a missing side.
                    controlPoint.ctrlX1 = controlJson.optDouble("left");
                    controlPoint.ctrlY1 = controlJson.optDouble("top");
                    controlPoint.ctrlX2 = controlJson.optDouble("right");
                    controlPoint.ctrlY2 = controlJson.optDouble("bottom");
                    controlJson.getJSONArray("controlledLines");
                    if (controlPoint.ctrlX1 <= controlPoint.ctrlX2) {
                        double top = controlPoint.ctrlY1;
                        double bottom = controlPoint.ctrlY2;
                    }
                    this.controlPoints.put(Integer.valueOf(controlPoint.id), controlPoint);
                }
            }
        }
    }

    /**
     * The ratios are measured from the last applied size. For example, after resize(300, 200) from
     * the initial 1 × 1, a call to resize(600, 400) passes ratios 2 and 2 to each point and
     * control point.
     */
    public final void resize(double width, double height) {
        double widthRatio = width / this.scaleX;
        double heightRatio = height / this.scaleY;
        for (Point point : this.points.values()) {
            point.scale(widthRatio, heightRatio);
        }
        if (this.controlPoints != null) {
            for (ControlPoint controlPoint : this.controlPoints.values()) {
                controlPoint.scale(widthRatio, heightRatio);
            }
        }
        this.scaleX = width;
        this.scaleY = height;
    }
}
