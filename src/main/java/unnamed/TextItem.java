/*
 * Base for text elements: holds the text, font size, rotation, a center point and FontSettings,
 * and converts them to and from JSON. Subclasses duplicate the fields through copyFrom.
 * Positionable reads the center through getPositionX and getPositionY, and reads the rotation
 * through getX.
 */
package unnamed;

import com.zalsavel.fuzel.core.maths.Point;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TextItem extends Element implements Positionable {
    /**
     * Replaced by readJson and copied by copyFrom, so a copy keeps the same id.
     */
    String objectId = IdGenerator.nextRandomId();
    public float rotation = 0.0f;
    Point center = new Point(0.0d, 0.0d);
    /**
     * Not written by toJson or read by readJson; only copyFrom carries width and height over.
     */
    public float width;
    public float height;
    public float fontSize = 20.0f;
    public String text = "Your Text Here";
    public FontSettings textFormat = new FontSettings();

    @Override
    public JsonConvertible fromJson(JSONObject json) throws JSONException {
        return readJson(json);
    }

    protected final void copyFrom(TextItem textItem) {
        this.objectId = textItem.objectId;
        this.rotation = textItem.rotation;
        this.center = textItem.center.copy();
        this.fontSize = textItem.fontSize;
        // The format and the center are copied as well, so the copy can be edited without touching
        // the source.
        this.text = new String(textItem.text);
        this.textFormat = textItem.textFormat.copy();
        this.width = textItem.width;
        this.height = textItem.height;
    }

    public TextItem() {
    }

    /**
     * Keeps the given FontSettings reference rather than copying it, and places the center at the
     * origin.
     */
    public TextItem(float fontSize, String text, FontSettings textFormat) {
        this();
        this.center.coordX = 0.0d;
        this.center.coordY = 0.0d;
        this.text = text;
        this.textFormat = textFormat;
        this.fontSize = fontSize;
    }

    /**
     * The format block is skipped when textFormat is null. Colors go through formatArgbColor, and
     * shadowOffset is written in its string form.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("objectID", this.objectId);
        json.put("center", this.center.toString());
        json.put("rotation", this.rotation);
        json.put("fontSize", this.fontSize);
        if (this.textFormat != null) {
            FontSettings format = this.textFormat;
            JSONObject formatJson = new JSONObject();
            formatJson.put("fontColor", ValueParsers.formatArgbColor(format.fontColor));
            formatJson.put("fontName", format.fontName);
            formatJson.put("horizontalALignment", format.horizontalAlignment);
            formatJson.put("verticalAlignment", format.verticalAlignment);
            formatJson.put("kerning", format.kerning);
            formatJson.put("leading", format.leading);
            formatJson.put("shadowBlurRadius", format.shadowBlurRadius);
            formatJson.put("shadowColor", ValueParsers.formatArgbColor(format.shadowColor));
            formatJson.put("shadowOffset", format.shadowOffset.toString());
            formatJson.put("strokeWidth", format.strokeWidth);
            formatJson.put("strokeColor", ValueParsers.formatArgbColor(format.strokeColor));
            json.put("textFormat", formatJson);
        }
        json.put("text", this.text);
        return json;
    }

    /**
     * All five keys are required, with textFormat a nested object parsed by a fresh FontSettings.
     * fontSize is read as an int, so a fractional size loses its fraction.
     */
    public TextItem readJson(JSONObject json) throws JSONException {
        this.objectId = json.getString("objectID");
        this.center = Point.parse(json.getString("center"));
        this.rotation = (float) json.getDouble("rotation");
        this.fontSize = json.getInt("fontSize");
        JSONObject formatJson = json.getJSONObject("textFormat");
        this.textFormat = new FontSettings();
        this.textFormat.fromJson(formatJson);
        this.text = json.getString("text");
        return this;
    }

    @Override
    public final String getId() {
        return this.objectId;
    }

    public final void scaleFontSize(double scaleFactor) {
        // Multiplies in double precision, then narrows to float; e.g. 20 scaled by 1.5 gives 30.
        this.fontSize = (float) (((double) this.fontSize) * scaleFactor);
    }

    @Override
    public final double getX() {
        // getX reports the rotation angle, not a horizontal coordinate.
        return (double) this.rotation;
    }

    public final void setRotation(float rotation) {
        // Java's remainder keeps the sign, so 370 becomes 10 and -450 becomes -90.
        this.rotation = rotation % 360.0f;
    }

    @Override
    public final double getPositionX() {
        if (this.center != null) {
            return this.center.coordX;
        }
        return 0.0d;
    }

    @Override
    public final double getPositionY() {
        if (this.center != null) {
            return this.center.coordY;
        }
        return 0.0d;
    }

    /**
     * Creates the center when it is missing, with the other coordinate at 0.
     */
    public final void setCenterX(double coordX) {
        if (this.center == null) {
            this.center = new Point(coordX, 0.0d);
        } else {
            this.center.coordX = coordX;
        }
    }

    public final void setCenterY(double coordY) {
        if (this.center == null) {
            this.center = new Point(0.0d, coordY);
        } else {
            this.center.coordY = coordY;
        }
    }

    @Override
    public final String getKind() {
        return "label";
    }
}
