/*
 * Background holding one int value, -1 by default; clone builds a fresh instance through copy, so
 * Object.clone and its Cloneable check are never used.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ColorBackground extends Background
{
	public int value;

	protected final ColorBackground copy()
	{
		return new ColorBackground(value);
	}
	
	@Override
	protected final Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
	
	public ColorBackground()
	{
		this(-1);
	}
	
	public ColorBackground(int value)
	{
		this.value = value;
	}
	
	@Override
	public final JsonConvertible fromJson(JSONObject params) throws JSONException
	{
		return super.fromJson(params);
	}
}
