package com.zalsavel.fuzel.store.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import unnamed.ParseHelper;

/**
 * A home screen banner. Getters read fixed Parse keys of this remote class.
 */
@ParseClassName("PFHomeBanner")
public class PFHomeBanner extends ParseObject {

    public int getBannerId() {
        return getInt("homeBannerID");
    }

    public int getWeight() {
        return getInt("homeBannerWeight");
    }

    /**
     * "main", "sub" or "featured".
     */
    public String getBannerType() {
        return getString("homeBannerType");
    }

    /**
     * Deep link opened on a click, e.g. "mhtcl://package?packageID=1".
     */
    public String getAction() {
        return getString("homeBannerAction");
    }

    public String getName() {
        return ParseHelper.getLocalizedString(this, "homeBannerName");
    }

    public String getDescription() {
        return ParseHelper.getLocalizedString(this, "homeBannerDescription");
    }

    /**
     * Image URL of the banner.
     */
    public String getBannerDetail() {
        return getString("homeBannerDetail");
    }

    public boolean isSupportedByLanguageOrCountry() {
        return ParseHelper.matchesTargets(this.<String>getList("supportedLanguages"),
                this.<String>getList("exclusiveCountries"));
    }
}
