/*
 * Carries the text style of a label: colors, font name, alignments, spacing, shadow and stroke. An
 * instance starts from fixed defaults and can be refilled from JSON. It duplicates itself through
 * a private copy constructor that both clone and copy use.
 */
package unnamed;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public final class FontSettings extends Element
{

    public int fontColor;
    public int shadowColor;
    int strokeColor;

    public String fontName;

    int horizontalAlignment;

    int verticalAlignment;

    int kerning;
    int leading;
    public SizeF shadowOffset;
    float shadowBlurRadius;
    float strokeWidth;

    @Override protected final Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    protected final FontSettings copy()
    {
        return new FontSettings(this);
    }

    public FontSettings()
    {
        // Defaults are opaque white text, an opaque black shadow with zero offset and zero blur,
        // and a fully transparent stroke of zero width.
        this.fontColor = Color.rgb(255, 255, 255);
        this.shadowColor = Color.rgb(0, 0, 0);
        this.strokeColor = Color.argb(0, 0, 0, 0);
        this.fontName = "";
        this.horizontalAlignment = 0;
        this.verticalAlignment = 0;
        this.kerning = 0;
        this.leading = 0;
        this.shadowBlurRadius = 0.0f;
        this.shadowOffset = new SizeF(0.0, 0.0);
        this.strokeWidth = 0.0f;
    }

    // constructor
    private FontSettings(FontSettings data)
    {
        this.fontColor = data.fontColor;
        this.shadowColor = data.shadowColor;
        this.strokeColor = data.strokeColor;
        this.fontName = data.fontName;
        this.horizontalAlignment = data.horizontalAlignment;
        this.verticalAlignment = data.verticalAlignment;
        this.kerning = data.kerning;
        this.leading = data.leading;
        this.shadowBlurRadius = data.shadowBlurRadius;
        // shadowOffset is an object, so it is taken through SizeF.copy; every other field is a
        // primitive or a String and is assigned directly.
        this.shadowOffset = data.shadowOffset.copy();
        this.strokeWidth = data.strokeWidth;
    }

    // reading object
    @Override
    public final JsonConvertible fromJson(final JSONObject data) throws JSONException
    {
        // Every key must be present. Colors arrive as strings for ValueParsers.parseColor, and the
        // shadow offset as a string for SizeF.parse. The horizontal alignment key is spelled
        // horizontalALignment and must match exactly. A missing key throws JSONException after the
        // earlier fields have already been overwritten.
        this.fontColor = ValueParsers.parseColor(data.getString("fontColor"));
        this.fontName = data.getString("fontName");
        this.horizontalAlignment = data.getInt("horizontalALignment");
        this.verticalAlignment = data.getInt("verticalAlignment");
        this.kerning = data.getInt("kerning");
        this.leading = data.getInt("leading");
        this.shadowBlurRadius = (float)data.getDouble("shadowBlurRadius");
        this.shadowColor = ValueParsers.parseColor(data.getString("shadowColor"));
        this.shadowOffset = SizeF.parse(data.getString("shadowOffset"));
        this.strokeWidth = (float)data.getDouble("strokeWidth");
        this.strokeColor = ValueParsers.parseColor(data.getString("strokeColor"));
        return this;
    }
}
