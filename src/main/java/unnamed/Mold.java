/*
 * Holds one mold's geometry, the photo placed in it and the photo's filter settings, and converts
 * these to and from JSON. Callers supply the source MultiPolygon with setSourceMold, and
 * getScaledMold or setBounds derive the scaled copy from it. setBounds skips work when the bounds
 * match lastBounds. It rebuilds the offset polygons only when left or top moved or no scaled mold
 * exists yet, and otherwise only recomputes polygon corners. setPhoto fits a photo into the first
 * scaled polygon, and toJson writes the source mold's segment ids per polygon.
 */
package unnamed;

import android.graphics.RectF;

import com.zalsavel.fuzel.core.maths.LineSegment;
import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mold extends Element {
    /**
     * Starts as a fresh UUID; readJson overwrites it and copy carries it over unchanged, so copies
     * share the id.
     */
    public String moldId = IdGenerator.newUuid();
    public PhotoItem photo;
    public MultiPolygon sourceMold;
    /**
     * Built lazily from sourceMold; setSourceMold clears it so the next getScaledMold rebuilds it.
     */
    private MultiPolygon scaledMold;
    /**
     * Bounds used by getScaledMold when it has to build the scaled mold; the four-argument
     * constructor sets them.
     */
    private double boundLeft = 1.0d;
    private double boundTop = 2.0d;
    private double boundRight = 0.0d;
    private double boundBottom = 0.0d;
    /**
     * Bounds applied by the last effective setBounds call, used to detect repeated calls with the
     * same bounds.
     */
    private MoldBounds lastBounds = new MoldBounds();

    /** Bounds last applied to the scaled mold. */
    static final class MoldBounds implements Serializable {
        double left = -1.0d;
        double top = -1.0d;
        double right = 0.0d;
        double bottom = 0.0d;

        private MoldBounds() {
        }

        final void set(double left, double top, double right, double bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public Mold(double boundLeft, double boundTop, double boundRight, double boundBottom) {
        this();
        this.boundLeft = boundLeft;
        this.boundTop = boundTop;
        this.boundRight = boundRight;
        this.boundBottom = boundBottom;
    }

    public Mold() {
    }

    /**
     * Builds the scaled mold on first use from the stored bounds. It returns null while sourceMold
     * is null, because setBounds then does nothing.
     */
    public final synchronized MultiPolygon getScaledMold() {
        if (this.scaledMold == null) {
            setBounds(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom);
        }
        return this.scaledMold;
    }

    public final void setSourceMold(MultiPolygon multiPolygon) {
        this.sourceMold = multiPolygon;
        this.scaledMold = null;
        // Resetting lastBounds here is needed: without it, a new source mold set with the same
        // bounds as before would never be scaled.
        this.lastBounds.set(-1.0d, -1.0d, 0.0d, 0.0d);
    }

    /**
     * Synchronized with getScaledMold so the lazy build and a bounds change cannot interleave.
     * left and top drive the polygon offset, while right and bottom are handed to updateCorners as
     * minimumSide and maximumSide.
     */
    public final synchronized void setBounds(double left, double top, double right, double bottom) {
        if (this.sourceMold != null) {
            MoldBounds moldBounds = this.lastBounds;
            boolean changed = !(GeometryMath.approxEquals(moldBounds.left, left) && GeometryMath.approxEquals(moldBounds.top, top) && GeometryMath.approxEquals(moldBounds.right, right) && GeometryMath.approxEquals(moldBounds.bottom, bottom));
            if (changed) {
                // The rebuild is skipped only when a scaled mold exists and left and top both
                // match. For example, with lastBounds (10, 10, 4, 8), a call with (10, 10, 6, 8)
                // keeps the polygons and only reruns updateCorners(6, 8).
                if (!(this.scaledMold != null && GeometryMath.approxEquals(moldBounds.left, left) && GeometryMath.approxEquals(moldBounds.top, top))) {
                    List<Polygon> polygons = new ArrayList<>();
                    int index = 0;
                    for (Polygon polygon : this.sourceMold.polygons) {
                        // Only the first polygon gets true as the last offsetPolygon argument; the
                        // index counts polygons in sourceMold order.
                        polygons.add(GeometryUtils.offsetPolygon(polygon, left, top, index == 0));
                        index++;
                    }
                    this.scaledMold = new MultiPolygon(polygons);
                }
                // Runs after a rebuild too, because the new polygons need their corners computed.
                updateCorners(right, bottom);
                this.lastBounds.set(left, top, right, bottom);
            }
        }
    }

    /**
     * For each scaled polygon, stores the two sizes, fills the reusable corners list through
     * computeCorners, then walks the segments in pairs to place each corner's two points. The walk
     * reads corners.get(i) for every segment index, so computeCorners must leave at least one
     * corner per segment.
     */
    private void updateCorners(double minimumSide, double maximumSide) {
        if (this.scaledMold != null) {
            for (Polygon polygon : this.scaledMold.polygons) {
                if (polygon.corners == null) {
                    polygon.corners = new ArrayList<>();
                }
                polygon.minimumSide = minimumSide;
                polygon.maximumSide = maximumSide;
                // lineSegment starts at segment 0 and, at the end of each pass, becomes the
                // segment just paired with it. Each corner therefore sits on the endpoint two
                // consecutive segments share.
                LineSegment lineSegment = polygon.segments.get(0);
                int size = polygon.segments.size();
                polygon.computeCorners(polygon.corners);
                int i = 0;
                while (i < size) {
                    LineSegment adjacentSegment = polygon.getAdjacentSegment(i, true);
                    Point sharedEndpoint = lineSegment.sharedEndpoint(adjacentSegment);
                    Polygon.Corner corner = polygon.corners.get(i);
                    // When the radius is at or above this threshold, both points collapse onto the
                    // shared endpoint and center is left as it was.
                    if (corner.radius >= 2.147483647E9d) {
                        corner.pointA = sharedEndpoint;
                        corner.pointB = sharedEndpoint;
                    } else {
                        // Convex endpoints use maxConvexRadius times maximumSide, others use
                        // minimumSide, and the result is capped at the corner's radius. For
                        // example, maxConvexRadius 0.1 and maximumSide 200 give 20; a radius of 15
                        // caps it to 15.
                        double cornerOffset = sharedEndpoint.convex ? polygon.maxConvexRadius * maximumSide : minimumSide;
                        if (cornerOffset > corner.radius) {
                            cornerOffset = corner.radius;
                        }
                        corner.pointA = lineSegment.offsetPoint(sharedEndpoint, cornerOffset);
                        corner.pointB = adjacentSegment.offsetPoint(sharedEndpoint, cornerOffset);
                        corner.center = sharedEndpoint;
                    }
                    i++;
                    lineSegment = adjacentSegment;
                }
            }
        }
    }

    public final void setPhoto(PhotoItem photoItem) {
        setPhoto(photoItem, false, false);
    }

    /**
     * With fitToMold and a known original size, the photo's width, height and center are set so
     * that it fits the first scaled polygon. Otherwise the photo is only stored.
     */
    public final void setPhoto(PhotoItem photoItem, boolean fitToMold, boolean centerWithoutAnchor) {
        if (photoItem != null && fitToMold) {
            SizeF originalSize = photoItem.originalSize;
            Point anchor = photoItem.getAnchor();
            if (anchor == null && originalSize != null) {
                // A missing anchor defaults to the middle of the original image, e.g. (400, 300)
                // for an 800 × 600 photo.
                anchor = new Point(originalSize.width / 2.0d, originalSize.height / 2.0d);
            }
            if (originalSize != null) {
                RectF scaledBounds = getScaledBounds();
                GeometryUtils.RotatedRect fitRect = GeometryUtils.fitRect(getScaledMold().polygons.get(0), new Point(0.0d, 0.0d), new Point(originalSize.width, originalSize.height), (float) photoItem.getX(), anchor);
                if (anchor == null && centerWithoutAnchor) {
                    photoItem.centerX = ((double) photoItem.getWidth()) / 2.0d;
                    photoItem.centerY = ((double) photoItem.getHeight()) / 2.0d;
                } else {
                    // The center comes from the fitted rectangle's top-left, taken relative to the
                    // scaled bounds' top-left and combined with the fitted size and the photo's
                    // getX angle.
                    Point rotatedOffsetPoint = GeometryMath.rotatedOffsetPoint((float) (fitRect.topLeft.coordX - ((double) scaledBounds.left)), (float) (fitRect.topLeft.coordY - ((double) scaledBounds.top)), (float) fitRect.getSize().coordX, (float) fitRect.getSize().coordY, (float) photoItem.getX());
                    photoItem.centerX = rotatedOffsetPoint.coordX;
                    photoItem.centerY = rotatedOffsetPoint.coordY;
                }
                photoItem.width = fitRect.getSize().coordX;
                photoItem.height = fitRect.getSize().coordY;
            }
        }
        this.photo = photoItem;
    }

    /**
     * Measures the bounding box of the first source polygon only; sourceMold must be set.
     */
    public final float getSourceWidth() {
        return this.sourceMold.polygons.get(0).boundingBox().width();
    }

    public final float getSourceHeight() {
        return this.sourceMold.polygons.get(0).boundingBox().height();
    }

    /**
     * Reads scaledMold directly, without the lazy build, so getScaledMold or setBounds must have
     * produced it first.
     */
    public final float getScaledWidth() {
        return this.scaledMold.polygons.get(0).boundingBox().width();
    }

    public final float getScaledHeight() {
        return this.scaledMold.polygons.get(0).boundingBox().height();
    }

    /**
     * Writes the filter data only when the photo has an edit state. lineIDPaths holds one array of
     * segment ids per source polygon, so sourceMold must be non-null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("moldID", this.moldId);
        if (this.photo != null) {
            PhotoFilter editState = this.photo.getEditState();
            if (editState != null) {
                JSONObject filterJson = new JSONObject();
                filterJson.put("filterName", editState.filterName);
                filterJson.put("blurCenter", new Point(editState.blurCenterX, editState.blurCenterY).toString());
                filterJson.put("brightnessValue", editState.brightnessValue);
                filterJson.put("contrastValue", editState.contrastValue);
                filterJson.put("hueValue", editState.hueValue);
                filterJson.put("saturationValue", editState.saturationValue);
                filterJson.put("sharpnessValue", editState.sharpnessValue);
                filterJson.put("vignetteValue", editState.vignetteValue);
                filterJson.put("photoAdjusted", editState.photoAdjusted);
                json.put("filterData", filterJson);
            }
            json.put("imageData", this.photo.toJson());
        }
        JSONArray paths = new JSONArray();
        for (Polygon polygon : this.sourceMold.polygons) {
            JSONArray path = new JSONArray();
            for (LineSegment lineSegment : polygon.segments) {
                path.put(lineSegment.getId());
            }
            paths.put(path);
        }
        json.put("lineIDPaths", paths);
        return json;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Only the id and a copy of the photo carry over; the source mold, the scaled mold and the
     * bounds start at their defaults.
     */
    public final Mold copy() {
        Mold mold = new Mold();
        mold.moldId = this.moldId;
        if (this.photo != null) {
            mold.photo = this.photo.copy();
        }
        return mold;
    }

    @Override
    public final JsonConvertible fromJson(JSONObject json) throws JSONException {
        return readJson(json);
    }

    /**
     * Reads moldID, which is required, and rebuilds the photo from imageData when present. The
     * photo's type is chosen by the className string.
     */
    public final Mold readJson(JSONObject json) throws JSONException {
        this.moldId = json.getString("moldID");
        JSONObject imageData = json.optJSONObject("imageData");
        if (imageData != null) {
            String className = imageData.optString("className", "");
            // An unknown class name keeps the current photo
            if (LocalPhoto.class.getSimpleName().equals(className) || "LocalPhoto".equals(className) || "aag".equals(className)) {
                this.photo = new LocalPhoto();
            } else if (UriImage.class.getSimpleName().equals(className) || "UriImage".equals(className)) {
                this.photo = new UriImage();
            } else if ("MHTImageData".equals(className)) {
                this.photo = new LocalPhoto();
                // An MHTImageData entry without imageID leaves no photo, so neither image data nor
                // filter data is read.
                if (!imageData.has("imageID")) {
                    this.photo = null;
                }
            }
            if (this.photo != null) {
                this.photo.readJson(imageData);
                JSONObject filterData = json.optJSONObject("filterData");
                PhotoFilter adjustmentSettings = new PhotoFilter();
                // Without filterData the photo keeps whatever editState its own readJson left.
                if (filterData != null) {
                    adjustmentSettings.parseJson(filterData);
                    this.photo.editState = adjustmentSettings;
                }
            }
        }
        return this;
    }

    /**
     * Unlike the scaled width and height getters, this goes through getScaledMold, so it builds
     * the scaled mold if needed.
     */
    public final RectF getScaledBounds() {
        return getScaledMold().polygons.get(0).boundingBox();
    }
}
