/*
 * Four float insets with a copy method and a brace string form ordered top, left, right, bottom,
 * unlike the constructor's left, top, bottom, right.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class Padding extends Element {

    public float left;
    public float top;
    public float bottom;
    public float right;

    public Padding(float left, float top, float bottom, float right) {
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        this.right = right;
    }

    public Padding(Padding padding) {
        this.left = padding.left;
        this.top = padding.top;
        this.bottom = padding.bottom;
        this.right = padding.right;
    }

    /**
     * String format: {t,l,r,b}
     */
    public static Padding parse(String padding) {
        // After dropping braces it splits on commas or semicolons, so "{5,10,15,20}" yields top 5,
        // left 10, right 15, bottom 20. Any count other than four throws IllegalArgumentException,
        // and a non-integer part such as 1.5 throws NumberFormatException.
        padding = padding.replace("{", "").replace("}", "");
        String[] comp = padding.split("[,;]");

        if (comp == null || comp.length != 4) {
            throw new IllegalArgumentException("Rectangular string is not correct: " + padding);
        }

        return new Padding(Integer.valueOf(comp[1].trim()),
                Integer.valueOf(comp[0].trim()),
                Integer.valueOf(comp[3].trim()),
                Integer.valueOf(comp[2].trim()));
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public final JsonConvertible fromJson(JSONObject json) throws JSONException {
        return null;
    }

    public final Padding copy() throws CloneNotSupportedException {
        return new Padding(left, top, bottom, right);
    }

    @Override
    public final String toString() {
        // Writes in parse order and truncates each value to int, so 2.7 prints as 2.
        return String.format("{%d, %d, %d, %d}",(int) top, (int) left, (int) right, (int) bottom);
    }
}
