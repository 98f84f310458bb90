package unnamed;

import java.util.HashMap;

public final class FilterGroup extends AdjustmentSettings
{
	private HashMap<String,AdjustmentSettings> children;
	
	public FilterGroup(HashMap<String,AdjustmentSettings> children, String name)
	{
		this.children = children;
		filterName = name;
	}
	
	public final AdjustmentSettings getChild(String key)
	{
		// Returns null when there is no map or the key is absent.
		return (children == null ? null : children.get(key));
	}
}
