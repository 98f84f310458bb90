package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model value that writes itself to JSON and reads itself back from it.
 * A value with no JSON form of its own writes null (savers leave it out) and reads nothing.
 */
public interface JsonConvertible {

    default JSONObject toJson() throws JSONException {
        return null;
    }

    default JsonConvertible fromJson(JSONObject json) throws JSONException {
        return this;
    }
}
