/*
 * Holds a collage grid's geometry and border styling: a ShapeLayout of molds, one Mold cell per
 * mold, the background, the border widths, corner radii and shadow, and the grid's width and
 * height. Cells are tied to layout molds by moldId. setLayout builds fresh cells from a layout.
 * copy and setAspectRatio resize the layout, readJson loads it at the current width and height,
 * and each then rebinds every cell's source mold and bounds, so width and height must be right
 * before those calls. Existing cells pick up border changes through setBounds, which updateCells
 * runs. toJson and readJson mirror each other key by key, with the cells under "molds".
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseIntArray;

import com.zalsavel.fuzel.core.maths.MultiPolygon;
import com.zalsavel.fuzel.core.maths.Point;
import com.zalsavel.fuzel.core.maths.Polygon;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This stores all the template-specific properties of a template.
 */
public final class CollageLayout extends Element implements Cloneable {

    /**
     * CollageTemplate.reset sets this and borderVersion back to 0, and readJson only overwrites
     * them when their keys are present.
     */
    public int gridVersion;     // version of grid
    public int borderVersion;   // version of border

    /**
     * Defaults to a white ColorBackground. CollageTemplate.toJson treats any background that is
     * not a PatternItem as a ColorBackground.
     */
    public Background background;

    int borderShadowColor;
    SizeF borderShadowOffset = new SizeF(0.0, 0.0);
    float borderShadowBlurRadius; // border shadow radius
    boolean borderShadowEnabled;

    /**
     * Inner and outer widths and radii are passed to every Mold constructor and setBounds call, so
     * a change reaches existing cells only through updateCells.
     */
    public float innerBorderWidth = 1;
    float innerCornerRadius = 0;
    // outer border
    public float outerBorderWidth = 2,
            outerCornerRadius = 0;

    /**
     * The keys of moldById are matched against Mold.moldId when cells are rebound.
     */
    public ShapeLayout layout;
    public List<Mold> cells;
    String objectId;

    /**
     * Defaults to 300 by 300, which is the same 90000 area that computeSize gives the other
     * ratios.
     */
    public float width, height;           // size of the grid

    AspectRatio aspectRatio;

    public CollageLayout(AspectRatio aspectRatio) {
        width = 300;
        height = 300;
        // The id is the current time in milliseconds as a string, so two layouts built in the same
        // millisecond get the same id. copy and readJson overwrite it.
        objectId =  "" + System.currentTimeMillis();

        this.aspectRatio = aspectRatio;
        layout = new ShapeLayout();
        cells = new ArrayList<Mold>();

        // set default value for background color
        background = new ColorBackground(Color.WHITE);
    }

    /**
     * Builds a deep copy. Background, shadow offset and cells are copied, and the layout is
     * copied, resized to the copied size and then bound back to the copied cells by moldId.
     */
    public CollageLayout copy() {
        // The argument only seeds the new object. Width and height are overwritten below, and the
        // layout is replaced at the end.
        CollageLayout copy = new CollageLayout(AspectRatio.SQUARE);
        copy.objectId = objectId;
        copy.gridVersion = gridVersion;
        copy.borderVersion = borderVersion;

        if (background != null) {
            // Any background that is not an ColorBackground is cast to PatternBackground. A null
            // background leaves the constructor's white default in place.
            if (background instanceof ColorBackground) {
                copy.background = ((ColorBackground) background).copy();
            } else { // PatternBackground
                copy.background = ((PatternItem) background).copy();
            }
        }

        copy.borderShadowColor = borderShadowColor;
        copy.borderShadowOffset = borderShadowOffset.copy();
        copy.borderShadowEnabled = borderShadowEnabled;
        copy.borderShadowBlurRadius = borderShadowBlurRadius;

        copy.innerCornerRadius = innerCornerRadius;
        copy.innerBorderWidth = innerBorderWidth;
        copy.outerCornerRadius = outerCornerRadius;
        copy.outerBorderWidth = outerBorderWidth;

        copy.height = height;
        copy.width = width;

        // copy all the cells
        copy.cells = new ArrayList<Mold>();
        if (cells != null) {
            for (Mold cell: cells) {
                copy.cells.add(cell.copy());
            }
        }

        // The layout copy is resized before the molds are handed out, so each cell receives a mold
        // scaled to width and height.
        ShapeLayout gridCopy = layout.copy();
        gridCopy.resize(copy.width, copy.height);

        // Apply mold
        List<Mold> molds = copy.cells;
        // For each mold id, only the first cell with that moldId is rebound. Cells whose id has no
        // mold keep the state that Mold.copy gave them.
        for (String moldId: gridCopy.moldById.keySet()) {
            boolean moldFound = false;
            // find the first mold with the correct id
            for (int i = 0; !moldFound && i < molds.size(); i++) {
                Mold mold = molds.get(i);
                if (mold.moldId.equals(moldId)) {
                    moldFound = true;
                    mold.setSourceMold(gridCopy.moldById.get(moldId));
                    // Bounds are recomputed after the new source mold is set, because they depend
                    // on that mold.
                    mold.setBounds(copy.innerBorderWidth, copy.outerBorderWidth,
                            copy.innerCornerRadius, copy.outerCornerRadius);
                }
            }
        }

        copy.layout = gridCopy;

        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Copy background and border properties from oldGrid to newGrid.
     * This method returns true if the border widths or corner radii have changed
     * @param oldGrid grid to copy the properties from
     * @param newGrid grid that receives the properties
     * @return true if the cells of newGrid were updated
     */
    public static boolean applyChanges(CollageLayout oldGrid, CollageLayout newGrid) {
        // store flag to check if grid has changed
        boolean hasChanged = false;

        // The background and the shadow offset are assigned by reference, not copied as in copy(),
        // so both grids then hold the same objects.
        newGrid.background = oldGrid.background;

        // copy border property
        newGrid.borderShadowColor = oldGrid.borderShadowColor;
        newGrid.borderShadowOffset = oldGrid.borderShadowOffset;
        newGrid.borderShadowEnabled = oldGrid.borderShadowEnabled;
        newGrid.borderShadowBlurRadius = oldGrid.borderShadowBlurRadius;

        // Each flag is computed before its assignment, since afterwards the two values would
        // always be equal. Only radii and widths count as changes; background and shadow never set
        // the flag.
        hasChanged |= newGrid.innerCornerRadius != oldGrid.innerCornerRadius;
        newGrid.innerCornerRadius = oldGrid.innerCornerRadius;

        hasChanged |= newGrid.innerBorderWidth != oldGrid.innerBorderWidth;
        newGrid.innerBorderWidth = oldGrid.innerBorderWidth;

        hasChanged |= newGrid.outerCornerRadius != oldGrid.outerCornerRadius;
        newGrid.outerCornerRadius = oldGrid.outerCornerRadius;

        hasChanged |= newGrid.outerBorderWidth != oldGrid.outerBorderWidth;
        newGrid.outerBorderWidth = oldGrid.outerBorderWidth;

        // apply border to elements in new grid
        if (hasChanged) {
            newGrid.updateCells();
        }
        return hasChanged;
    }

    /**
     * Binds the grid to a layout and rebuilds cells from scratch, discarding the previous cells
     * and their photos. The layout is resized to the current width and height first.
     */
    public void setLayout(ShapeLayout layout) {
        this.layout = layout;
        this.layout.resize(width, height);
        this.cells = new ArrayList<Mold>();

        // Keyed molds produce cells with a moldId that getCell and the other rebinding loops can
        // find. Molds from the unkeyed molds list get cells without a moldId.
        if (this.layout.moldById != null && this.layout.moldById.size() > 0) {
            // go through the molds and create the cells
            for (String moldId : this.layout.moldById.keySet()) {
                Mold collageItem = new Mold(innerBorderWidth, outerBorderWidth,
                        innerCornerRadius, outerCornerRadius);
                collageItem.moldId = moldId;
                collageItem.setSourceMold(this.layout.moldById.get(moldId));
                cells.add(collageItem);
            }
        } else {
            for (MultiPolygon localMold : this.layout.molds) {
                Mold cell = new Mold(innerBorderWidth,
                        outerBorderWidth, innerCornerRadius, outerCornerRadius);
                cell.setSourceMold(localMold);
                cells.add(cell);
            }
        }
    }

    /**
     * Update all cells bounds
     */
    public void updateCells() {
        if (cells != null) {
            for (Mold item : cells) {
                item.setBounds(innerBorderWidth, outerBorderWidth, innerCornerRadius,
                        outerCornerRadius);
            }
        }
    }

    /**
     * Set both border widths and reset both corner radii
     * @param borderWidth inner border width
     * @param outerBorderWidth outer border width
     */
    public void setBorderWidths(float borderWidth, float outerBorderWidth) {
        this.innerBorderWidth = borderWidth;
        this.outerBorderWidth = outerBorderWidth;

        this.innerCornerRadius = 0.0f;
        this.outerCornerRadius = 0.0f;

        updateCells();
    }

    /**
     * Values outside 0 to 100 are ignored. The result is maxExtent times ratio as given, so with
     * an extent of 40 and a ratio of 5 the inner radius becomes 200. Only innerCornerRadius
     * changes, and cells keep their bounds until updateCells runs.
     */
    public void setCornerRadiusPercent(float ratio) {
        if (ratio < 0 || ratio > 100) {
            return;
        }
        float maxExtent = getMaxExtent();
        innerCornerRadius = maxExtent * ratio;
    }

    /**
     * Returns the largest value that computeCorners(null) yields over every polygon of every
     * cell's scaled mold, or 0 when there are no cells or polygons.
     */
    private float getMaxExtent() {
        float maxExtent = 0;
        for (Mold cell: cells) {
            MultiPolygon mold = cell.getScaledMold();
            for (Polygon polygon: mold.polygons) {
                float extent = (float) polygon.computeCorners(null);
                if (maxExtent < extent) {
                    maxExtent = extent;
                }
            }
        }

        return maxExtent;
    }

    /**
     * This is the inverse of setCornerRadiusPercent: the inner radius divided by the same maximum
     * extent.
     */
    public float getCornerRatio() {
        float maxExtent = getMaxExtent();
        return innerCornerRadius / maxExtent;
    }

    /**
     * get cell by ID
     * @param moldId ID of the mold
     * @return the first matching cell, or null
     */
    public Mold getCell(String moldId) {
        if (cells != null && cells.size() > 0) {
            for (Mold item : cells) {
                if (item.moldId.equals(moldId)) {
                    return item;
                }
            }
        }

        return null;
    }

    // ====== Serialization to JSON and parsing from JSON =================================
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // set basic properties
        jsonObject.put("objectID", objectId);
        jsonObject.put("gridVersion", gridVersion);
        jsonObject.put("borderVersion", borderVersion);

        jsonObject.put("pointForPointID", layout.pointsToJson());
        jsonObject.put("lineForLineID", layout.linesToJson());
        jsonObject.put("className", "MHTGrid");

        jsonObject.put("borderShadowEnabled", borderShadowEnabled);
        jsonObject.put("borderShadowBlurRadius", borderShadowBlurRadius);
        // formatArgbColor keeps alpha, and readJson reads the value back through
        // ValueParsers.parseColor.
        jsonObject.put("borderShadowColor", ValueParsers.formatArgbColor(borderShadowColor));
        jsonObject.put("borderShadowOffset", borderShadowOffset);

        jsonObject.put("innerBorderWidth", innerBorderWidth);
        jsonObject.put("innerCornerRadius", innerCornerRadius);

        jsonObject.put("outerBorderWidth", outerBorderWidth);
        jsonObject.put("outerCornerRadius", outerCornerRadius);

        // bulk write all cells to a list of JSON strings
        if (cells != null) {
            JSONArray moldsArray  = new JSONArray();
            for (Mold mold: cells) {
                moldsArray.put(mold.toJson());
            }
            jsonObject.put("molds", moldsArray);
        }

        return jsonObject;
    }

    @Override
    public JsonConvertible fromJson(JSONObject jsonObj) throws JSONException {
        return readJson(jsonObj);
    }

    /**
     * Fills this existing instance. width and height must already hold the grid size, because
     * layout.loadData uses them and scaleX/scaleY are set from them. objectID and every border and
     * shadow key are required, as is "molds", and getX throws JSONException when any of them is
     * missing.
     */
    public CollageLayout readJson(JSONObject jsonObj) throws JSONException {

        objectId = jsonObj.getString("objectID");
        if (jsonObj.has("gridVersion")) {
            gridVersion = jsonObj.getInt("gridVersion");
        }

        if (jsonObj.has("borderVersion")) {
            borderVersion = jsonObj.getInt("borderVersion");
        }

        layout.loadData(jsonObj, width, height);
        layout.scaleX = width;
        layout.scaleY = height;
        borderShadowEnabled = jsonObj.getBoolean("borderShadowEnabled");
        borderShadowBlurRadius = (float) jsonObj.getDouble("borderShadowBlurRadius");
        borderShadowColor = ValueParsers.parseColor(jsonObj.getString("borderShadowColor"));
        borderShadowOffset = SizeF.parse(jsonObj.getString("borderShadowOffset"));

        // Border values are read before the cells so that each new Mold is built with them.
        innerBorderWidth = (float)jsonObj.getDouble("innerBorderWidth");
        innerCornerRadius = (float)jsonObj.getDouble("innerCornerRadius");
        outerBorderWidth = (float)jsonObj.getDouble("outerBorderWidth");
        outerCornerRadius = (float)jsonObj.getDouble("outerCornerRadius");

        // read cells json
        JSONArray jsonArray = jsonObj.getJSONArray("molds");
        // Parsed cells are appended to the existing list, not put in place of it. Each cell is
        // rebound to the layout mold whose id matches its moldId.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Mold collageItem = new Mold(innerBorderWidth, outerBorderWidth,
                    innerCornerRadius, outerCornerRadius).readJson(jsonObject);
            collageItem.setSourceMold(this.layout.moldById.get(collageItem.moldId));
            cells.add(collageItem);
        }

        return this;
    }

    /**
     * Set aspect ratio and recalculate grid
     * @param aspectRatio new aspect ratio
     */

    public void setAspectRatio(AspectRatio aspectRatio) {
        // Recomputes width and height from the ratio, resizes the layout, then rebinds each keyed
        // cell and refits its photo into the reshaped cell.
        this.aspectRatio = aspectRatio;

        SizeF newSize = getSizeForRatio(this.aspectRatio);
        this.width = (float)newSize.width;
        this.height = (float)newSize.height;

        if (this.layout != null) {
            layout.resize(this.width, this.height);

            // go through all the cells to relayout them too
            for (String mutateCellId: this.layout.moldById.keySet()) {
                // getCell returns the first cell with this moldId.
                Mold cell = getCell(mutateCellId);

                MultiPolygon srcMold = this.layout.moldById.get(mutateCellId);
                cell.setSourceMold(srcMold);

                cell.setBounds(innerBorderWidth, outerBorderWidth, innerCornerRadius, outerCornerRadius);

                // Cells without a photo only get their mold and bounds updated.
                PhotoItem photo = cell.photo;

                if (photo != null) {
                    RectF realBounds = cell.getScaledBounds();
                    // The top-left of the cell's scaled bounds serves as the origin for the photo
                    // geometry and is subtracted again below to make the center cell-relative.
                    PointF realOrigin = new PointF(realBounds.left, realBounds.top);

                    // Need to add an appropriate bounds for the photo. We need an equivalent mold scaled to 1.0 (real photo size)
                    Polygon mold = cell.getScaledMold().polygons.get(0);

                    // When computeRect returns null, the photo keeps its previous center and size.
                    RectF bounds = GeometryUtils.computeRect(realOrigin, mold, 1,
                            (float)photo.getX(), new Point(photo.centerX, photo.centerY),
                            (float) photo.getWidth(), (float) photo.getHeight());
                    if (bounds != null) {
                        // recompute photo scale
                        GeometryUtils.RotatedRect offset = GeometryUtils.fitRect(mold,
                                new Point(bounds.left, bounds.top),
                                new Point(bounds.right, bounds.bottom),
                                (float) photo.getX(), null);

                        // The center is taken from the fitted rect's top-left, measured from the
                        // cell origin, and its size, with photo.getX() passed to it just as to
                        // computeRect and fitRect.
                        Point centerPos = GeometryMath.rotatedOffsetPoint(
                                (float) (offset.topLeft.coordX - realBounds.left),
                                (float) (offset.topLeft.coordY - realBounds.top),
                                (float) offset.getSize().coordX,
                                (float) offset.getSize().coordY, (float) photo.getX());


                        // assign center position, which is, used for transform operations
                        photo.centerX = centerPos.coordX;
                        photo.centerY = centerPos.coordY;

                        // apply new photo dimension
                        photo.width = offset.getSize().coordX;
                        photo.height = offset.getSize().coordY;
                    }
                }
            }
        }
    }

    /**
     * Photo i goes to cell i. Photos beyond the last cell are skipped by assignPhotosInOrder.
     */
    public void assignPhotos(List<PhotoItem> photos) {
        SparseIntArray array = new SparseIntArray();
        for (int i = 0; i < photos.size(); i++) {
            array.put(i, i);
        }
        assignPhotosInOrder(photos, array);
    }

    /**
     * Assign photos to cells
     * @param photos photos to assign
     * @param photoOrder cell index for each photo index
     */
    public void assignPhotosInOrder(List<PhotoItem> photos, SparseIntArray photoOrder) {
        for (int i = 0; i < photos.size(); i++) {
            // SparseIntArray.get returns 0 for a missing key, so a photo with no entry goes to
            // cell 0. Indices at or above the cell count are skipped.
            int molId = photoOrder.get(i);
            if (molId < cells.size()) {
                Mold collageItem = cells.get(molId);
                if (collageItem != null) {
                    collageItem.setPhoto(photos.get(i), true, true);
                }
            }
        }
    }

    // -- utility methods ------------

    public static SizeF getSizeForRatio(AspectRatio aspectRatio) {
        // Ratios not listed fall back to 300 by 300, the same as SQUARE.
        if (aspectRatio.equals(AspectRatio.SQUARE)) {
            return new SizeF(300, 300);
        } else if (aspectRatio.equals(AspectRatio.PORTRAIT_2_3)) {
            return computeSize(240, 360);
        } else if (aspectRatio.equals(AspectRatio.LANDSCAPE_3_2)) {
            return computeSize(360, 240);
        } else if (aspectRatio.equals(AspectRatio.PORTRAIT_3_4)) {
            return computeSize(240, 320);
        } else if (aspectRatio.equals(AspectRatio.LANDSCAPE_4_3)) {
            return computeSize(320, 240);
        } else if (aspectRatio.equals(AspectRatio.PORTRAIT_9_16)) {
            return computeSize(180, 320);
        } else if (aspectRatio.equals(AspectRatio.LANDSCAPE_16_9)) {
            return computeSize(320, 180);
        } else {
            return new SizeF(300, 300);
        }
    }

    /**
     * Compute equivalent size with aspect ratio to 90000 pixels square
     * @param width relative width
     * @param height relative height
     * @return size with an area of 90000
     */
    private static SizeF computeSize(float width, float height) {
        final float SIZE = 90000;
        // The scale makes width times height equal 90000. For 320 by 180 the area is 57600, 90000
        // / 57600 = 1.5625, sqrt gives 1.25, and the result is 400 by 225.
        double scale = Math.sqrt(SIZE / (float) (width * height));

        return new SizeF(width * scale, height * scale);
    }
}
