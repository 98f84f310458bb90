/*
 * Reads tiling settings for each of the four edges from JSON and copies them. Each edge has a
 * position, a resizing mode string and a step count. The left, top, right and bottom positions are
 * stored in the base layer's x, y, width and height, and copy carries those over through copyFrom.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class TilingBounds extends BaseLayer {
    public int leftTilingSteps;
    public int rightTilingSteps;
    public int topTilingSteps;
    public int bottomTilingSteps;
    public String leftResizingMode;
    public String rightResizingMode;
    public String topResizingMode;
    public String bottomResizingMode;

    @Override
    public final JsonConvertible fromJson(JSONObject json) throws JSONException {
        // Every one of the twelve keys is required. Note that "right" lands in width and "bottom"
        // in height, as raw edge values rather than sizes.
        this.x = json.getInt("left");
        this.leftResizingMode = json.getString("leftResizingMode");
        this.leftTilingSteps = json.getInt("leftTilingSteps");
        this.width = json.getInt("right");
        this.rightResizingMode = json.getString("rightResizingMode");
        this.rightTilingSteps = json.getInt("rightTilingSteps");
        this.y = json.getInt("top");
        this.topResizingMode = json.getString("topResizingMode");
        this.topTilingSteps = json.getInt("topTilingSteps");
        this.height = json.getInt("bottom");
        this.bottomResizingMode = json.getString("bottomResizingMode");
        this.bottomTilingSteps = json.getInt("bottomTilingSteps");
        return this;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * The base layer fields, including the four edge positions, come from copyFrom; only the steps
     * and modes are set here.
     */
    protected final TilingBounds copy() {
        TilingBounds tilingBounds = new TilingBounds();
        tilingBounds.copyFrom(this);
        tilingBounds.leftTilingSteps = this.leftTilingSteps;
        tilingBounds.rightTilingSteps = this.rightTilingSteps;
        tilingBounds.topTilingSteps = this.topTilingSteps;
        tilingBounds.bottomTilingSteps = this.bottomTilingSteps;
        tilingBounds.leftResizingMode = this.leftResizingMode;
        tilingBounds.rightResizingMode = this.rightResizingMode;
        tilingBounds.topResizingMode = this.topResizingMode;
        tilingBounds.bottomResizingMode = this.bottomResizingMode;
        return tilingBounds;
    }
}
