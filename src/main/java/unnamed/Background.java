/*
 * Abstract Element for backgrounds; its fromJson returns null rather than a parsed object.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Background extends Element
{
	public Background()
	{
		
	}
	
	@Override
	public JsonConvertible fromJson(JSONObject params) throws JSONException
	{
		return null;
	}
}
