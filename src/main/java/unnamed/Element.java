/*
 * Abstract base for values that are JSON-convertible, serializable and cloneable, leaving fromJson
 * to subclasses.
 */
package unnamed;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Element implements JsonConvertible, Serializable, Cloneable {

    public abstract JsonConvertible fromJson(JSONObject json) throws JSONException;
}
