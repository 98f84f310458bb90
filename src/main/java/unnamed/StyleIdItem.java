/*
 * Text item that carries only a style number: it reads styleID from JSON, reports that number as
 * its layer and is never visible.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class StyleIdItem extends TextItem {

    int styleId;
    
    @Override
    public final JsonConvertible fromJson(JSONObject data) throws JSONException
    {
        return parseFrom(data);
    }

    @Override
    public final TextItem readJson(final JSONObject data) throws JSONException
    {
        return parseFrom(data);
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        final StyleIdItem item = new StyleIdItem();
        // Base state comes through copyFrom, and styleId is set here directly.
        item.copyFrom(this);
        item.styleId = this.styleId;
        return item;
    }
    public final StyleIdItem parseFrom(final JSONObject data) throws JSONException {
        super.readJson(data);
        // styleID is required; a missing key throws JSONException after the base fields have been
        // read.
        this.styleId = data.getInt("styleID");
        return this;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // Produces no JSON; callers receive null.
        return null;
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final int getLayer() {
        return this.styleId;
    }
}
