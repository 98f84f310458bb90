/*
 * Maps a social account's profile to and from a flat JSON object, one key per field, with the
 * provider kept as its enum name.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile of a signed-in social account, cached as JSON in Prefs.
 */
public class UserProfile implements JsonConvertible {
  public SocialProvider provider;
  public String id;
  public String email;
  public String fullName;
  public String homePage;
  public String username;

  @Override
  public UserProfile fromJson(JSONObject json) throws JSONException {
    String providerName = json.optString("provider", null);
    // An empty or missing provider gives null; any other name must match a SocialProvider constant
    // exactly, or valueOf throws IllegalArgumentException.
    provider = TextUtils.isEmpty(providerName) ? null : SocialProvider.valueOf(providerName);
    id = json.optString("id", null);
    email = json.optString("email", null);
    fullName = json.optString("fullName", null);
    homePage = json.optString("homePage", null);
    username = json.optString("username", null);
    return this;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    // JSONObject.put with a null value removes the key, so null fields are left out and come back
    // as null through the optString fallbacks in fromJson.
    json.put("provider", provider == null ? null : provider.name());
    json.put("id", id);
    json.put("email", email);
    json.put("fullName", fullName);
    json.put("homePage", homePage);
    json.put("username", username);
    return json;
  }
}
