/*
 * Wraps a Pattern as a Background and duplicates it from the asset id plus a copy of the pattern.
 */
package unnamed;

import com.zalsavel.fuzel.lib.photo.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class PatternItem extends Background {

    public Pattern pattern;

    @Override protected final Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    // copy method
    protected final PatternItem copy() throws NullPointerException {
    	// A null pattern makes copy throw, because the new item's asset id is read from it.
    	if(this.pattern == null) {
    		throw new NullPointerException("Pattern is null");
    	}
        final PatternItem pattern = new PatternItem(this.pattern.assetId);
        pattern.pattern = this.pattern.copyPattern();
        return pattern;
    }

    // pattern id
    public PatternItem(int id) {
        // The placeholder pattern takes the current time in milliseconds, as a string, for its
        // first argument.
        pattern = new Pattern(System.currentTimeMillis() + "", id, null, 0);
    }

    public PatternItem(Pattern pattern){// copies the given pattern
    	this.pattern = new Pattern(pattern);
    }

    // pattern asset id
    public final int getPatternId()     {
        // -1 means no pattern is attached.
        if (this.pattern == null) {
            return -1;
        }
        else {
            return this.pattern.assetId;
        }
    }

    @Override
    public final JsonConvertible fromJson(final JSONObject data) throws JSONException {
        // Only the inherited state is read; pattern keeps its current value.
        return super.fromJson(data);
    }
}
