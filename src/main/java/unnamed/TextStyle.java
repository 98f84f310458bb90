/*
 * Parses a text style from the JSON "Text" and "Text Background" objects. It derives the font file
 * name from the font URL, turns "r;g;b;a" color strings into packed ARGB ints and reads the shadow
 * offset and paddings. copy duplicates the offset and both paddings, so it needs a style that
 * readJson filled completely.
 */
package unnamed;

import android.graphics.Color;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextStyle extends Element {
    int fontId;
    public int fontColor;
    public int shadowColor;
    public String fileName;
    String fontUrl;
    public String fontPath;
    public SizeF shadowOffset;

    public int cuttingLeft;
    public int cuttingRight;
    public Padding iosPadding;
    Padding padding;

    @Override
    public final JsonConvertible fromJson(JSONObject json) throws JSONException {
        return readJson(json);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * shadowOffset, iosPadding and padding are each copied through their own copy, so all three
     * must be non-null.
     */
    public final TextStyle copy() throws CloneNotSupportedException {
        TextStyle textStyle = new TextStyle();
        textStyle.fontId = this.fontId;
        textStyle.fontColor = this.fontColor;
        textStyle.shadowColor = this.shadowColor;
        textStyle.fileName = this.fileName;
        textStyle.fontUrl = this.fontUrl;
        textStyle.fontPath = this.fontPath;
        textStyle.shadowOffset = this.shadowOffset.copy();
        textStyle.cuttingLeft = this.cuttingLeft;
        textStyle.cuttingRight = this.cuttingRight;
        textStyle.iosPadding = this.iosPadding.copy();
        textStyle.padding = this.padding.copy();
        return textStyle;
    }



    /**
     * Expects exactly four ';'-separated parts: integer red, green and blue, and a fractional
     * alpha. An empty part counts as 0. For example, "255; 0; 0; 0.5" gives alpha (int)(0.5 × 255)
     * = 127 with pure red.
     */
    private static int parseColor(String colorSpec) {
        String[] components = colorSpec.split(";");
        if (components == null || components.length != 4) {
            throw new IllegalArgumentException("Color string is not correct: " + colorSpec);
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i].length() <= 0) {
                components[i] = "0";
            }
            components[i] = components[i].trim();
        }
        float a = Float.valueOf(components[3].trim()).floatValue();
        int r = Integer.valueOf(components[0]).intValue();
        int g = Integer.valueOf(components[1]).intValue();
        int b = Integer.valueOf(components[2]).intValue();
        int alpha = (int) (a * 255.0f);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Parsing failures are printed and swallowed, so the method returns this with only the fields
     * read before the failure. Number parse errors are caught too, because NumberFormatException
     * extends IllegalArgumentException.
     */
    public final TextStyle readJson(JSONObject json) throws JSONException {
        try {
            JSONObject textJson = json.getJSONObject("Text");
            this.fontId = textJson.getInt("fontId");
            this.fontUrl = textJson.getString("fontUrl");
            if (this.fontUrl.lastIndexOf("/") != -1) {
                // The file name is the text after the last '/', e.g. "fonts/Sans.ttf" gives
                // "Sans.ttf". fontPath must already hold a directory, since the file name is
                // appended to it.
                this.fileName = this.fontUrl.substring(this.fontUrl.lastIndexOf("/") + 1);
                this.fontPath = this.fontPath.concat(File.separator).concat(this.fileName);
            } else {
                this.fileName = "";
            }
            this.fontColor = parseColor(textJson.getString("fontColor"));
            this.shadowColor = parseColor(textJson.getString("shadowColor"));
            String offsetSpec = textJson.getString("shadowOffset");
            // The shadow offset uses the same ';' format with exactly two parts, empty parts read
            // as 0.
            String[] offsetParts = offsetSpec.split(";");
            if (offsetParts == null || offsetParts.length != 2) {
                throw new IllegalArgumentException("Cordination string is not correct: " + offsetSpec);
            }
            for (int i = 0; i < offsetParts.length; i++) {
                if (offsetParts[i].length() <= 0) {
                    offsetParts[i] = "0";
                }
                offsetParts[i] = offsetParts[i].trim();
            }
            this.shadowOffset = new SizeF(Float.valueOf(offsetParts[0]).floatValue(), Float.valueOf(offsetParts[1]).floatValue());
            JSONObject backgroundJson = json.getJSONObject("Text Background");
            this.cuttingLeft = backgroundJson.getInt("cuttingLeft");
            this.cuttingRight = backgroundJson.getInt("cuttingRight");
            this.padding = Padding.parse(backgroundJson.getString("padding"));
            this.iosPadding = Padding.parse(backgroundJson.getString("iosPadding"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }
        return this;
    }
}
