/*
 * Parses a promo banner's image URL and app link from JSON; both keys are required, and getString
 * throws if either is missing.
 */
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoBanner {
    protected String bannerUrl;
    protected String appLink;
    /**
     * Weak, so the banner never keeps a view alive.
     */
    public WeakReference<View> viewRef;

    public PromoBanner(JSONObject jsonObject) throws JSONException {
        this.bannerUrl = jsonObject.getString("bannerUrl");
        this.appLink = jsonObject.getString("appLink");
    }

    public final String getBannerUrl() {
        return bannerUrl;
    }

}
