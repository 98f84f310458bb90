/*
 * Holds a layer's position together with seven layout flags, four docking sides and three sizing
 * switches, and reports them through the Alignment query methods. The geometry lives in the fields
 * inherited from BaseLayer. fromJson fills those fields alongside the flags, so a JSON record and
 * a copy both produce the full state. The query methods only return stored flags; nothing here
 * computes a layout.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConstrainedBounds extends BaseLayer implements Alignment
{
    private boolean fixWidth;
    private boolean fixHeight;
    private boolean lockRatio;

    private boolean dockLeft;
    private boolean dockRight;
    private boolean dockTop;
    private boolean dockBottom;

    @Override protected final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Builds the duplicate by letting copyFrom bring over the BaseLayer state, then assigns the
	 * seven flags declared in this class itself.
	 */
	protected final ConstrainedBounds copy() {
		ConstrainedBounds ops = new ConstrainedBounds();
		ops.copyFrom(this);
		ops.fixWidth = this.fixWidth;
		ops.fixHeight = this.fixHeight;
		ops.lockRatio = this.lockRatio;
		ops.dockLeft = this.dockLeft;
		ops.dockRight = this.dockRight;
		ops.dockTop = this.dockTop;
		ops.dockBottom = this.dockBottom;
		return ops;
	}
    @Override
    public final JsonConvertible fromJson(final JSONObject data) throws JSONException
    {
        // Fills x, width, y and height from the keys left, right, top and bottom, in that pairing.
        // Every key must be present: JSONObject.getInt and getBoolean throw JSONException on a
        // missing key, and any fields assigned before that point stay changed.
        this.x = data.getInt("left");
        this.width = data.getInt("right");
        this.y = data.getInt("top");
        this.height = data.getInt("bottom");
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
