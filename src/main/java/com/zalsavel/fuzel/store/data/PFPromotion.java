/*
 * Parse object of class PFPromotion that gives the start and end dates, title, type, option JSON
 * and numeric ID, each read by its field key.
 */
package com.zalsavel.fuzel.store.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

import org.json.JSONObject;

@ParseClassName("PFPromotion")
public class PFPromotion extends ParseObject {

    public Date getStartDate() {
        return getDate("promotionStartDate");
    }

    public Date getEndDate() {
        return getDate("promotionEndDate");
    }

    public String getTitle() {
        return getString("promotionTitle");
    }

    public String getType() {
        return getString("promotionType");
    }

    public JSONObject getOptions() {
        return getJSONObject("promotionOptions");
    }

    /**
     * Boxed from getInt, so never null.
     */
    public Integer getPromotionId() {
        return getInt("promotionID");
    }
}
