/*
 * Mutable set of photo adjustment values with a filter name. The default constructor sets every
 * level to 100 and the blur center to 0,0, and the copy constructor duplicates another instance.
 * parseJson overwrites fields in place from JSON, which fromJson builds on.
 */
package unnamed;

import android.text.TextUtils;

import com.zalsavel.fuzel.core.maths.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFilter extends Element {

    public int blurCenterX;
    public int blurCenterY;
    public int brightnessValue;
    public int contrastValue;
    public int hueValue;
    public int saturationValue;
    public int sharpnessValue;
    public int vignetteValue;
    int levelValue;
    public String filterName;
    public boolean photoAdjusted;

    public PhotoFilter() {
        blurCenterX = 0;
        blurCenterY = 0;
        levelValue = 100;
        brightnessValue = 100;
        contrastValue = 100;
        hueValue = 100;
        saturationValue = 100;
        sharpnessValue = 100;
        vignetteValue = 100;
        filterName = null;
        photoAdjusted = false;
    }

    /**
     * An empty or null filter name from the source is stored as null, so copies never hold an
     * empty name.
     */
    public PhotoFilter(PhotoFilter other) {
        blurCenterX = other.blurCenterX;
        blurCenterY = other.blurCenterY;
        levelValue = other.levelValue;
        brightnessValue = other.brightnessValue;
        contrastValue = other.contrastValue;
        hueValue = other.hueValue;
        saturationValue = other.saturationValue;
        sharpnessValue = other.sharpnessValue;
        vignetteValue = other.vignetteValue;
        photoAdjusted = other.photoAdjusted;
        if (!TextUtils.isEmpty(other.filterName)) {
            filterName = new String(other.filterName);
        } else {
            filterName = null;
        }
    }

    /**
     * Marks the filter as adjusted and leaves every value at its default.
     */
    public static PhotoFilter createNamed(String filterName) {
        PhotoFilter filter = new PhotoFilter();
        filter.photoAdjusted = true;
        filter.filterName = filterName;

        return filter;
    }

    /**
     * Every key except filterName is required, and a missing one throws JSONException. A missing
     * filterName becomes the empty string. levelValue is not read and keeps its current value.
     */
    public final PhotoFilter parseJson(JSONObject json) throws JSONException {
        filterName = json.optString("filterName");
        String blurCenter = json.getString("blurCenter");
        // The parsed point's coordinates are cast to int, which truncates any fraction.
        Point blurCenterPoint = Point.parse(blurCenter);
        blurCenterX = (int) blurCenterPoint.coordX;
        blurCenterY = (int) blurCenterPoint.coordY;
        brightnessValue = json.getInt("brightnessValue");
        contrastValue = json.getInt("contrastValue");
        hueValue = json.getInt("hueValue");
        saturationValue = json.getInt("saturationValue");
        sharpnessValue = json.getInt("sharpnessValue");
        vignetteValue = json.getInt("vignetteValue");
        photoAdjusted = json.getBoolean("photoAdjusted");

        return this;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return new PhotoFilter(this);
    }

    /**
     * Fills this instance in place and returns it, not a new object.
     */
    @Override
    public final JsonConvertible fromJson(JSONObject json) throws JSONException {
        return parseJson(json);
    }
}
