/*
 * Represents a text item that may sit on a label background, with the background and the item
 * pointing at each other. copy and parseFrom both set the background's styledLabel to the owning
 * item, so a duplicate never points back at its source. toJson and parseFrom carry the background
 * through the labelAID and textBackground keys. The background also supplies the font path and the
 * layer number.
 */
package unnamed;

import android.text.TextUtils;

import com.zalsavel.fuzel.lib.photo.LabelBackground;

import org.json.JSONException;
import org.json.JSONObject;

public final class LabelTextItem extends TextItem {

    // fields ---------------------------------------

	public static final class LabelParams implements Cloneable {
    	public float scale;
    	public int marginTop;
    	public int marginBottom;
    	public int marginLeft;
    	public int marginRight;
    	public int paddingTop;
    	public int paddingBottom;
    	public int paddingLeft;
    	public int paddingRight;
    	
    	@Override
    	protected final Object clone() throws CloneNotSupportedException
    	{
    		// Builds a new LabelParams and assigns all nine fields (scale, four margins and four
    		// paddings) without calling super.clone.
    		LabelParams item = new LabelParams();
    		item.marginBottom = this.marginBottom;
    		item.paddingLeft = this.paddingLeft;
    		item.paddingTop = this.paddingTop;
    		item.paddingRight = this.paddingRight;
    		item.scale = this.scale;
    		item.marginLeft = this.marginLeft;
    		item.marginRight = this.marginRight;
    		item.paddingBottom = this.paddingBottom;
    		item.marginTop = this.marginTop;
    		return item;
    	}
    }
    
    public LabelBackground background;

    @Override public final Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    public final LabelTextItem copy()
    {
        final LabelTextItem item = new LabelTextItem();
        item.copyFrom(this);
        // The background is duplicated and re-pointed at the new item; a null background stays
        // null in the copy.
        if (this.background != null)
        {
            item.background = this.background.copyLabelBackground();
            item.background.styledLabel=item;
        }
        return item;
    }

    public LabelTextItem() {}

    /**
     * Creates the item with a fresh default FontSettings and the given background; this
     * constructor does not set the background's styledLabel.
     */
    public LabelTextItem(float x, String text, LabelBackground background) {
        super(x, text, new FontSettings());
        this.background = background;
    }

    @Override
    public final JsonConvertible fromJson(final JSONObject data) throws JSONException
    {
        return parseFrom(data);
    }

    @Override
    public final TextItem readJson(final JSONObject data) throws JSONException
    {
        return parseFrom(data);
    }

    @Override public final JSONObject toJson() throws JSONException
    {
        final JSONObject data = super.toJson();
        if (this.background != null) {
            // Both background keys are skipped without a background. parseFrom then leaves the
            // background null.
            data.put("labelAID", this.background.assetId);
        }
        // className is written on every call, with or without a background.
        data.put("className", "MHTStyledText");
        if (this.background != null) {
            data.put("textBackground", this.background.toJson());
        }
        return data;
    }

    public final LabelTextItem parseFrom(final JSONObject data) throws JSONException
    {
        super.readJson(data);
        // A background needs both keys; if either is missing, any existing background is dropped.
        if (!data.has("labelAID") || !data.has("textBackground")) {
            this.background = null;
            return this;
        }
        final int labelAID = data.getInt("labelAID");
        final JSONObject labelBackground = data.getJSONObject("textBackground");
        this.background = new LabelBackground(labelAID);
        // styledLabel is set before readLabelBackground runs, and the background is then replaced
        // by whatever that call returns.
        this.background.styledLabel=this;
        this.background = this.background.readLabelBackground(labelBackground);
        return this;
    }

    public final String getFontName() {
        // Returns the label style's fontPath, or null when there is no background or no
        // labelStyle.
        if (this.background == null) {
            return null;
        }
        if (this.background.labelStyle == null) {
            return null;
        }
        return this.background.labelStyle.fontPath;
    }

	@Override
	public final boolean isVisible() {
		// True when background or its labelStyle is null, or when text is null or
		// empty.
		return background == null || background.labelStyle == null || TextUtils.isEmpty(text);
	}

	@Override
	public final int getLayer() {
		// -1 stands for no background; otherwise the layer is the background's asset id.
		if (background == null) return -1;
		return background.assetId;
	}
}
