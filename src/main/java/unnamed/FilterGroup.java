/*
 * Named PhotoFilter holding child filters by key; getChild returns null when the map is null or
 * the key is missing.
 */
package unnamed;

import java.util.HashMap;

public final class FilterGroup extends PhotoFilter
{
	private HashMap<String,PhotoFilter> children;
	
	public FilterGroup(HashMap<String,PhotoFilter> children, String name)
	{
		this.children = children;
		filterName = name;
	}
	
	public final PhotoFilter getChild(String key)
	{
		return (children == null ? null : children.get(key));
	}
}
