/*
 * Stores a rectangle as left, top, right and bottom integers, together with four docking flags and
 * three sizing flags, and reports the flags through the Alignment queries. Values come from JSON
 * through fromJson or from another instance through copy. The query methods only return stored
 * flags.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class LayoutBounds extends Element implements Alignment
{

    // fields ---------------------------------------

    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * Returned by isLeft, isRight, isTop and isBottom respectively.
     */
    public boolean dockLeft;
    public boolean dockRight;
    public boolean dockTop;
    public boolean dockBottom;

    /**
     * isStretchWidth returns fixWidth and isStretchHeight returns fixHeight; isLockRatio returns
     * lockRatio.
     */
    public boolean fixWidth;
    public boolean fixHeight;
    public boolean lockRatio;

    @Override protected final Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    // copy
    protected final LayoutBounds copy()
    {
        // Assigns all eleven fields declared here to a new instance; nothing inherited from
        // Element is copied in this method.
        LayoutBounds item = new LayoutBounds();
        item.left = this.left;
        item.top = this.top;
        item.right = this.right;
        item.bottom = this.bottom;
        item.dockLeft = this.dockLeft;
        item.dockRight = this.dockRight;
        item.dockTop = this.dockTop;
        item.dockBottom = this.dockBottom;
        item.fixWidth = this.fixWidth;
        item.fixHeight = this.fixHeight;
        item.lockRatio = this.lockRatio;
        return item;
    }

    // reading object
    @Override
    public final JsonConvertible fromJson(final JSONObject data) throws JSONException
    {
        // Uses the same keys as ConstrainedBounds.fromJson. Each key must be present, since
        // JSONObject throws JSONException for a missing key, and fields assigned before that point
        // stay changed.
        this.left = data.getInt("left");
        this.right = data.getInt("right");
        this.top = data.getInt("top");
        this.bottom = data.getInt("bottom");
        this.dockLeft = data.getBoolean("dockLeft");
        this.dockRight = data.getBoolean("dockRight");
        this.dockTop = data.getBoolean("dockTop");
        this.dockBottom = data.getBoolean("dockBottom");
        this.fixWidth = data.getBoolean("fixWidth");
        this.fixHeight = data.getBoolean("fixHeight");
        this.lockRatio = data.getBoolean("lockRatio");
        return this;
    }

    @Override
    public final boolean isBottom() {
        return dockBottom;
    }

    @Override
    public final boolean isLeft() {
        return dockLeft;
    }

    @Override
    public final boolean isRight() {
        return dockRight;
    }

    @Override
    public final boolean isTop() {
        return dockTop;
    }

    @Override
    public final boolean isStretchHeight() {
        return fixHeight;
    }

    @Override
    public final boolean isStretchWidth() {
        return fixWidth;
    }

    @Override
    public final boolean isLockRatio() {
        return lockRatio;
    }

}
