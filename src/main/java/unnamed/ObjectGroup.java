/*
 * Reads a layer holding a list of LayoutBounds from the JSON "objects" array and deep-copies it.
 * The base layer fields are copied through copyFrom, and each entry is duplicated with its own
 * copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObjectGroup extends BaseLayer {
	public List<LayoutBounds> objects;

	@Override
	public final JsonConvertible fromJson(JSONObject json) throws JSONException {
		// The "objects" array is required, and any previous list is replaced rather than extended.
		JSONArray objectsJson = json.getJSONArray("objects");
		this.objects = new ArrayList();
		for (int i = 0; i < objectsJson.length(); i++) {
			LayoutBounds layoutBounds = new LayoutBounds();
			layoutBounds.fromJson(objectsJson.getJSONObject(i));
			this.objects.add(layoutBounds);
		}
		return this;
	}

	@Override
	protected final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	protected final ObjectGroup copy() {
		ObjectGroup objectGroup = new ObjectGroup();
		objectGroup.copyFrom(this);
		if (this.objects != null) {
			objectGroup.objects = new ArrayList();
			for (LayoutBounds layoutBounds : this.objects) {
				objectGroup.objects.add(layoutBounds.copy());
			}
		}
		return objectGroup;
	}
}
