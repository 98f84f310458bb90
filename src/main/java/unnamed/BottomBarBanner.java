/*
 * A PromoBanner for bottom-bar slots; PromoBanner reads both required fields from the JSON.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class BottomBarBanner extends PromoBanner {

    public BottomBarBanner(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
