package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class IntFilter extends BaseFilterParser
{
	public int value;

	protected final IntFilter copy()
	{
		return new IntFilter(value);
	}
	
	/**
	 * Builds the copy without Object.clone, so only value is copied and this never throws.
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
	
	/**
	 * -1 is the default value.
	 */
	public IntFilter()
	{
		this(-1);
	}
	
	public IntFilter(int value)
	{
		this.value = value;
	}
	
	@Override
	public final JsonConvertible fromJson(JSONObject params) throws JSONException
	{
		return super.fromJson(params);
	}
}
