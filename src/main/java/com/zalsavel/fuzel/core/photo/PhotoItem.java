/*
 * Holds one placed photo: its center, display size, rotation, flips, crop, filter state, original
 * pixel size and anchor, which toJson and readJson convert to and from JSON. The copy constructor
 * deep-copies the mutable parts so that an edit to a copy leaves the source unchanged. A grid of
 * rendition sizes is built lazily from the original size through the overridable buildGrid and
 * stored in gridSizes. findGridIndex, findIndexForZoom and getGridSizeAt then look up entries in
 * it. Subclasses supply naming, ids, hashes and the loader task.
 */
package com.zalsavel.fuzel.core.photo;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalsavel.fuzel.core.maths.Point;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppEnvironment;
import unnamed.AspectRatio;
import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.GeometryMath;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.JsonConvertible;
import unnamed.NamedEntity;
import unnamed.PhotoFilter;
import unnamed.SizeF;
import unnamed.SizeUtils;

public abstract class PhotoItem extends NamedEntity implements JsonConvertible, Parcelable {
  /**
   * Proportional slack for grid matching: an entry 400 wide accepts a requested width up to about
   * 520.
   */
  public static float gridTolerance = 0.3f;
  public String cacheName;
  public AspectRatio cropSize;
  public PhotoFilter editState;
  public int index;
  public String imageId;
  protected Point anchor = null;
  public double centerX;
  public double centerY;
  protected boolean flippedHorizontally;
  protected boolean flippedVertically;
  protected List<SizeF> gridSizes;
  public double height;
  public SizeF originalSize;
  protected String mimeType;
  public double rotation;
  protected int tag;
  public double width;

  public JsonConvertible fromJson(JSONObject json) throws JSONException {
    return readJson(json);
  }

  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

  public final Point getAnchor() {
    return this.anchor;
  }

  public final void setAnchor(double x, double y) {
    // Both coordinates must be strictly positive; otherwise the current anchor, which may be null,
    // is kept.
    if (x > 0.0d && y > 0.0d) {
      this.anchor = new Point(x, y);
    }
  }

  public Loader<BitmapEntry> createBitmap(Bitmap src, RectF boundsInSrc, float z, ImageRequest size,
      TaskHost listener) throws Exception {
    return null;
  }

  public PhotoItem() {
    // tag and index start at -1 in all three constructors.
    this.tag = -1;
    this.cropSize = null;
    this.anchor = null;
    this.index = -1;
  }

  public PhotoItem(PhotoItem s) {
    this.tag = -1;
    this.cropSize = null;
    this.anchor = null;
    this.index = -1;
    // tag, index and mimeType are not taken from the source; tag and index stay -1.
    this.imageId = s.imageId;
    this.name = s.name;
    this.rotation = s.rotation;
    this.cacheName = s.cacheName;
    this.centerX = s.centerX;
    this.centerY = s.centerY;
    this.id = s.id;
    this.flippedHorizontally = s.flippedHorizontally;
    this.flippedVertically = s.flippedVertically;
    if (s.cropSize != null) {
      this.cropSize = new AspectRatio(s.cropSize.width, s.cropSize.height);
    }
    // Each size is rebuilt as a new object, so the two lists share no entries.
    if (s.gridSizes != null) {
      this.gridSizes = new ArrayList();
      for (SizeF size : s.gridSizes) {
        this.gridSizes.add(new SizeF(size.width, size.height));
      }
    }
    if (s.originalSize != null) {
      this.originalSize = new SizeF(s.originalSize.width, s.originalSize.height);
    }
    this.width = s.width;
    this.height = s.height;
    if (s.editState != null) {
      this.editState = new PhotoFilter(s.editState);
    }
    if (s.anchor != null) {
      this.anchor = new Point(s.anchor.coordX, s.anchor.coordY);
    }
  }

  public PhotoItem(String path, long id) {
    super(path, id);
    this.tag = -1;
    this.cropSize = null;
    this.anchor = null;
    this.index = -1;
  }

  public abstract String formatName(int i);

  public abstract String formatSizedName(int i, int i2);

  public abstract String getBaseName();

  public abstract Loader<BitmapEntry> createTask(ImageRequest dimension, TaskHost jobListener);

  public abstract String getId();

  public abstract String getPathHash();

  public abstract String getHashedPath();

  public double getRotation() {
    return this.rotation;
  }

  /**
   * The rotation in degrees, under the name the collage objects report it by.
   */
  public double getX() {
    return this.rotation;
  }

  public final double getCenterX() {
    return this.centerX;
  }

  public final double getCenterY() {
    return this.centerY;
  }

  public void setCropSize(AspectRatio cropSize) {
    this.cropSize = cropSize;
  }

  public final void setOriginalSize(SizeF size) {
    // A null size is ignored and the current size is kept.
    if (size != null) {
      this.originalSize = size;
    }
  }

  public final boolean isFlippedHorizontally() {
    return this.flippedHorizontally;
  }

  public final void setFlippedHorizontally(boolean value) {
    this.flippedHorizontally = value;
  }

  public final boolean isFlippedVertically() {
    return this.flippedVertically;
  }

  public final void setFlippedVertically(boolean value) {
    this.flippedVertically = value;
  }

  public double getWidth() {
    return this.width;
  }

  public double getHeight() {
    return this.height;
  }

  public int findGridIndex(double scaleFactor, double screenFactor, SizeF originalSize) {
    // The grid is built only once; later calls reuse it even if they pass a different original
    // size, which then matters only for the null check.
    if (originalSize == null) {
      return -1;
    }
    if (this.gridSizes == null) {
      this.gridSizes = buildGrid(originalSize);
    }
    if (this.gridSizes == null) {
      return -1;
    }
    // Returns the first entry whose tolerant width and height both cover the request. Example:
    // grid 200x150, 400x300 with request 450, 320 fails entry 0 (limit 260) but passes entry 1
    // (limits 520, 390), giving 1. When no entry fits, the last index is returned, and an empty
    // grid gives -1.
    for (int i = 0; i < this.gridSizes.size(); i++) {
      if (scaleFactor <= this.gridSizes.get(i).width * ((double) (1.0f + gridTolerance))) {
        if (screenFactor <= this.gridSizes.get(i).height * ((double) (1.0f + gridTolerance))) {
          return i;
        }
      }
    }
    return this.gridSizes.size() - 1;
  }

  public final int findIndexForZoom(int zoomMode, double scaleFactor, double screenFactor,
      SizeF originalSize) {
    // A zoom mode of zero or below means no area limit, so the plain lookup is used.
    if (zoomMode <= 0) {
      return findGridIndex(scaleFactor, screenFactor, originalSize);
    }
    if (originalSize == null) {
      return -1;
    }
    if (this.gridSizes == null) {
      this.gridSizes = buildGrid(originalSize);
    }
    if (this.gridSizes == null) {
      return -1;
    }
    // last grid entry whose area does not exceed the limit
    int maxIndex = -1;
    // zoomMode acts as a pixel-area limit. Example: entry areas 30000, 120000 and 480000 with a
    // limit of 200000 give maxIndex 1. If the first entry already exceeds the limit, the whole
    // grid is searched instead.
    for (int i = 0; i < this.gridSizes.size()
        && !(this.gridSizes.get(i).width * this.gridSizes.get(i).height > zoomMode); i++) {
      maxIndex++;
    }
    if (maxIndex < 0) {
      maxIndex = this.gridSizes.size() - 1;
    }
    // Same tolerant match as findGridIndex, but only up to maxIndex, and maxIndex is returned when
    // nothing fits.
    for (int i = 0; i <= maxIndex; i++) {
      if (scaleFactor <= this.gridSizes.get(i).width * ((double) (1.0f + gridTolerance))) {
        if (screenFactor <= this.gridSizes.get(i).height * ((double) (1.0f + gridTolerance))) {
          return i;
        }
      }
    }
    return maxIndex;
  }

  public final SizeF getGridSizeAt(int index, SizeF originalSize) {
    if (originalSize == null) {
      return null;
    }
    if (this.gridSizes == null) {
      this.gridSizes = buildGrid(originalSize);
    }
    return SizeUtils.getItemAt(index, this.gridSizes);
  }

  public List<SizeF> buildGrid(SizeF originalSize) {
    // Returns the stored grid without storing a new one; callers assign the result to gridSizes
    // themselves.
    if (this.gridSizes != null) {
      return this.gridSizes;
    }
    if (originalSize == null) {
      return null;
    }
    return SizeUtils.buildSizeList(originalSize.width, originalSize.height,
        AppEnvironment.getInstance().getCacheSize());
  }

  /**
   * Stays 0 until one of the lookup methods has built the grid.
   */
  public final int getGridCount() {
    return this.gridSizes == null ? 0 : this.gridSizes.size();
  }

  public String getTagForIndex(int index) {
    return "";
  }

  public PhotoFilter getEditState() {
    return this.editState;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("imageID", this.imageId);
    // Center, size and original size are written as strings that readJson parses back with
    // Point.parse and SizeF.parse.
    json.put("center", new Point(this.centerX, this.centerY).toString());
    json.put("size", new SizeF(this.width, this.height).toString());
    json.put("rotation", this.rotation);
    json.put("flippedHorizontally", this.flippedHorizontally);
    json.put("flippedVertically", this.flippedVertically);
    if (this.originalSize != null) {
      json.put("original_size", this.originalSize.toString());
    }
    // An empty path is left out, and readJson then sets name to the empty string, since optString
    // returns "" for a missing key.
    if (!TextUtils.isEmpty(this.name)) {
      json.put("imagePath", this.name);
    }
    json.put("className", getClass().getSimpleName());
    return json;
  }

  /**
   * Two layouts. Without scale, size is the display size, rotation is in degrees and original_size
   * is missing if saved before it was known. With scale, size is the original, scale gives the
   * display size and rotation is in radians. The float cast on rotation drops precision.
   */
  public PhotoItem readJson(JSONObject json) throws JSONException {
    this.rotation = (double) ((float) json.getDouble("rotation"));
    this.flippedVertically = json.getBoolean("flippedVertically");
    this.flippedHorizontally = json.getBoolean("flippedHorizontally");
    if (!json.has("scale")) {
      SizeF size = SizeF.parse(json.getString("size"));
      this.width = size.width;
      this.height = size.height;
      this.originalSize = json.has("original_size") ? SizeF.parse(json.getString("original_size")) : null;
      // When neither center nor position is present, the center keeps its current values.
      if (json.has("center")) {
        Point center = Point.parse(json.getString("center"));
        this.centerX = center.coordX;
        this.centerY = center.coordY;
      } else if (json.has("position")) {
        Point position = Point.parse(json.getString("position"));
        // The stored position is turned into a center with GeometryMath.rotatedOffsetPoint, using
        // the size just read and the rotation, which is still in degrees in this layout.
        Point pos = GeometryMath.rotatedOffsetPoint((float) position.coordX, (float) position.coordY,
            (float) this.width, (float) this.height, (float) this.rotation);
        this.centerX = pos.coordX;
        this.centerY = pos.coordY;
      }
    } else {
      Point centerPoint = Point.parse(json.getString("center"));
      this.centerX = centerPoint.coordX;
      this.centerY = centerPoint.coordY;
      double scale = json.getDouble("scale");
      SizeF originalSizeF = SizeF.parse(json.getString("size"));
      this.originalSize = originalSizeF;
      // Example: size 1000x800 with scale 0.5 gives a display size of 500x400.
      this.width = originalSizeF.width * scale;
      this.height = scale * originalSizeF.height;
      // radians to degrees
      this.rotation *= 57.29577951308232d;
    }
    // The current id is kept when the JSON has no imageID.
    if (json.has("imageID")) {
      this.imageId = json.optString("imageID");
    }
    this.name = json.optString("imagePath");
    return this;
  }

  public static int getMaxPixels() {
    // The pixel budget that Thumbnail.buildGrid sizes its grid against.
    return AppEnvironment.getInstance().getCacheSize();
  }

  public PhotoItem copy() {
    // Subclasses return a real copy; this base version returns null.
    return null;
  }
}
