/*
 * Integer width:height ratio with shared presets, float conversions between the two sides, and a
 * "w:h" string form that parse reads and toString writes.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class AspectRatio extends Element {

    public int width;
    public int height;
    public static AspectRatio LANDSCAPE_16_9 = new AspectRatio(16, 9);
    public static AspectRatio LANDSCAPE_3_2 = new AspectRatio(3, 2);
    public static AspectRatio LANDSCAPE_4_3 = new AspectRatio(4, 3);
    public static AspectRatio SQUARE = new AspectRatio(1, 1);
    public static AspectRatio PORTRAIT_2_3 = new AspectRatio(2,3);
    public static AspectRatio PORTRAIT_3_4 = new AspectRatio(3, 4);
    public static AspectRatio PORTRAIT_9_16 = new AspectRatio(9, 16);

    public AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Scales height by width/height in float: 16:9 with height 90 gives 16/9*90 = 160. A zero
     * ratio height gives Infinity or NaN rather than an exception.
     */
    public static float widthFor(AspectRatio ratio, float height) {
        return ((float) ratio.width) / ratio.height * height;
    }

    /**
     * Mirror of widthFor: 16:9 with width 160 gives 9/16*160 = 90.
     */
    public static float heightFor(AspectRatio ratio, float width) {
        return ((float) ratio.height) / ratio.width * width;
    }

    @Override
    public final String toString() {
        return width + ":" + height;
    }

    /**
     * "4:3" gives 4:3, and parts after the second are ignored. A string with no colon gives 0:0,
     * and a non-integer side throws NumberFormatException.
     */
    public static AspectRatio parse(String ratio) {
        int width = 0;
        int height = 0;

        String[] comp = ratio.split(":");
        if (comp.length >= 2 ) {
            width = Integer.valueOf(comp[0]);
            height = Integer.valueOf(comp[1]);
        }

        return new AspectRatio(width, height);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof AspectRatio) {
            AspectRatio otherSize = (AspectRatio) other;
            return width == (otherSize.width) && height == (otherSize.height);
        }

        return false;
    }

    public final AspectRatio copy() {
        return new AspectRatio(width, height);
    }

    /**
     * Reads nothing from the JSON and returns this instance unchanged.
     */
    @Override
    public final JsonConvertible fromJson(JSONObject json) throws JSONException {
        return this;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
