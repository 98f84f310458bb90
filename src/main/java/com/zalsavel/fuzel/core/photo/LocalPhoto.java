/*
 * Represents a photo read from a local file, with its path held in name, and builds the keys that
 * name its cached renditions. getId, getPathHash and getTagForIndex each compute their value on
 * first use and store it in a field, so later calls return the stored value. getBaseName relies on
 * getPathHash having filled cacheName, and formatName and formatSizedName build on getBaseName.
 * Parcel writing and the Parcel constructor handle the same five values in the same order: path,
 * original width and height, anchor x and y.
 */
package com.zalsavel.fuzel.core.photo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalsavel.fuzel.core.maths.Point;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppEnvironment;
import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.HashUtils;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.LocalImageRequest;
import unnamed.MiscUtils;
import unnamed.NamedEntity;
import unnamed.CacheKeyProvider;
import unnamed.SizeF;

public class LocalPhoto extends PhotoItem implements Parcelable {
  public static final Creator<LocalPhoto> CREATOR = new Creator<LocalPhoto>() {
      public final LocalPhoto createFromParcel(Parcel in) {
          return new LocalPhoto(in);
      }

      public final LocalPhoto[] newArray(int size) {
          return new LocalPhoto[size];
      }
  };
  /**
   * Set by the first getTagForIndex call and returned unchanged after that.
   */
  private String cacheKey;

  public LocalPhoto() {
      this("", NamedEntity.nextId());
  }

  public LocalPhoto(PhotoItem photo) {
      super(photo);
  }

  public LocalPhoto(String path) {
      this(path, NamedEntity.nextId());
  }

  /**
   * The path becomes the entity name, and the id, hashes and tags below are all derived from it.
   */
  public LocalPhoto(String path, long id) {
      super(path, id);
      this.name = path;
  }

  /**
   * Reads values in the order writeToParcel wrote them; changing either side alone shifts every
   * later value.
   */
  public LocalPhoto(Parcel in) {
      this(in.readString());
      double originalWidth = in.readDouble();
      double originalHeight = in.readDouble();
      // writeToParcel writes 0 for a missing size, so a size only comes back when both sides are
      // positive.
      if (originalWidth > 0.0d && originalHeight > 0.0d) {
          this.originalSize = new SizeF(originalWidth, originalHeight);
      }
      // negative values mark a missing anchor
      double anchorX = in.readDouble();
      double anchorY = in.readDouble();
      if (anchorX >= 0.0d && anchorY >= 0.0d) {
          this.anchor = new Point(anchorX, anchorY);
      }
  }

    public Object clone() throws CloneNotSupportedException {
        return copyLocalPhoto();
    }

    public PhotoItem copy() {
        return copyLocalPhoto();
    }

    public String toString() {
        return "LocalPhoto_" + this.name;
    }

    public Loader<BitmapEntry> createTask(ImageRequest renderSize, TaskHost listener) {
        return new LocalImageRequest(this, this.name, renderSize, listener);
    }

    /**
     * Returns the cache id when a cache key provider exists and has a cache file for this photo;
     * otherwise returns the raw path.
     */
    public final String getDisplayPath() {
        CacheKeyProvider helpers = AppEnvironment.getInstance().cacheKeyProvider;
        if (helpers == null) {
            return this.name;
        }

        if (helpers.getCacheFile(this) != null) {
            return helpers.getCacheId(this);
        }

        return this.name;
    }

    /**
     * Example: path "/a.jpg" with length 1000 and lastModified 5 gives "/a.jpg10005" followed by
     * the current millis. An empty path gives only the millis. A missing file adds 0 and 0,
     * because File reports 0 for both.
     */
    protected String createUniqueKey(String path) {
        String prefix = "";
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            prefix = path + f.length() + f.lastModified();
        }
        return prefix + System.currentTimeMillis();
    }

    /**
     * An id copied from another photo or read from JSON is kept; a new one is only generated when
     * the stored id is empty.
     */
    public String getId() {
        if (!TextUtils.isEmpty(this.imageId)) {
            return this.imageId;
        }
        this.imageId = createUniqueKey(this.name);
        return this.imageId;
    }

    /**
     * Example: base name "h_sepia" and index 3 give "h_sepia_3"; formatSizedName with size 2 gives
     * "h_sepia_3.2".
     */
    public final String formatName(int index) {
        return String.format("%s_%d", getBaseName(), index);
    }

    public String formatSizedName(int index, int size) {
        return String.format("%s_%d.%d", getBaseName(), index, size);
    }

    public String getBaseName() {
        // Called for its side effect, so that cacheName is filled before it is used below.
        getPathHash();
        // With a filter the result is "<hash>_<filterName>", and without one it is "<hash>_".
        if (this.editState != null) {
            return String.format("%s_%s", this.cacheName, this.editState.filterName);
        }
        return this.cacheName + "_";
    }

    public final String getTagForIndex(int index) {
        // Only the first call uses its index; later calls return the stored key whatever index
        // they pass.
        if (!TextUtils.isEmpty(this.cacheKey)) {
            return this.cacheKey;
        }
        this.cacheKey = MiscUtils.sha1Hex(this.name) + "_" + index;
        return this.cacheKey;
    }

    public String getHashedPath() {
        return getPathHash();
    }

    public String getPathHash() {
        // A copy made by the PhotoItem copy constructor brings cacheName along, so it reuses the
        // source's hash.
        if (!TextUtils.isEmpty(this.cacheName)) {
            return this.cacheName;
        }
        this.cacheName = HashUtils.hash(this.name);
        return this.cacheName;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * A missing size is written as 0, 0 and a missing anchor as -1, -1, which the Parcel
     * constructor reads as absent.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        double d = 0.0d;
        double d2 = this.originalSize != null ? this.originalSize.width : 0.0d;
        dest.writeDouble(d2);
        if (this.originalSize != null) {
            d = this.originalSize.height;
        }
        dest.writeDouble(d);
        d2 = this.anchor != null ? this.anchor.coordX : -1.0d;
        dest.writeDouble(d2);
        if (this.anchor != null) {
            d = this.anchor.coordY;
        } else {
            d = -1.0d;
        }
        dest.writeDouble(d);
    }

    /**
     * clone and copy both route here, so a subclass that overrides only this method changes both.
     */
    public LocalPhoto copyLocalPhoto() {
        return new LocalPhoto(this);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Overwrites the runtime class name put by the superclass, so subclasses that do not
        // override toJson also report "LocalPhoto".
        json.put("className", "LocalPhoto");
        return json;
    }
}
