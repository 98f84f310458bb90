package com.zalsavel.fuzel.store.data;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import org.json.JSONObject;

/**
 * A notification sent to the app. Getters read fixed Parse keys of this remote class; the
 * payload has the push layout ("aps.alert" or "title", and "data" with "type" and "extra").
 */
@ParseClassName("PFNotification")
public class PFNotification extends ParseObject {

    public String getMessage() {
        return getString("notificationMessage");
    }

    public JSONObject getPayload() {
        return getJSONObject("notificationPayload");
    }
}
