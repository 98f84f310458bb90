/*
 * Links device locale and local files to the Parse SDK. It decides whether server content targets
 * the user, picks localized strings, and wraps pinning, uploads and config fetches. Device
 * language codes go through a small alias table before they are compared with server values. The
 * only static state is that table and the time of the last config fetch.
 */
package unnamed;

import com.parse.ConfigCallback;
import com.parse.DeleteCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParseHelper {

    private static long lastConfigFetch = 0;

    private static final Map<String, String> localeAliases = new HashMap<String, String>();

    static {
        localeAliases.put("zh", "zh-Hant");
        localeAliases.put("zh-rCN", "zh-Hans");
        localeAliases.put("pt-rBR", "pt-BR");
    }

    public static boolean matchesTargets(List<String> languages, List<String> exclusiveCountries) {
        // A missing list on either side means there is no targeting, so the check passes.
        if (exclusiveCountries == null || languages == null) {
            return true;
        }
        // A list that holds only the value all matches everyone. When all sits beside other
        // entries, it is compared like any other value.
        if (exclusiveCountries.size() == 1 && exclusiveCountries.get(0).equals("all")) {
            return true;
        } else if (languages.size() == 1 && languages.get(0).equals("all")) {
            return true;
        } else {
            String userLanguage = LanguageUtils.getLanguage();
            String userCountry = AppPrefs.getUserCountry();
            // Either a country match or a language match is enough, and case is ignored. For
            // example, countries [US] with languages [de] passes for a user in US.
            for (int i = 0; i < exclusiveCountries.size(); i++) {
                if (exclusiveCountries.get(i).equalsIgnoreCase(userCountry)) {
                    return true;
                }
            }
            for (int i = 0; i < languages.size(); i++) {
                // The user language is mapped first, so zh-rCN becomes zh-Hans and matches a
                // server entry of zh-hans.
                if (languages.get(i).equalsIgnoreCase(mapLocale(userLanguage))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static String mapLocale(String l) {
        if (localeAliases.containsKey(l)) {
            return localeAliases.get(l);
        }
        return l;
    }

    public static String getLocalizedString(ParseObject object, String field) {
        String key = "i18n" + AssetTitles.capitalize(field);
        return getLocalizedStringWithKey(object, field, key);
    }

    public static String getLocalizedStringWithKey(ParseObject object, String field, String i18nKey) {
        String locale;
        // Falls back to the plain field when the i18n key is absent, when it lacks the mapped
        // locale, or when reading it throws JSONException.
        if (object.has(i18nKey)) {
            locale = mapLocale(LanguageUtils.getLanguage());
            JSONObject i18nObject = object.getJSONObject(i18nKey);
            try {
                if (i18nObject.has(locale)) {
                    return i18nObject.getString(locale);
                } else {
                    return object.getString(field);
                }
            } catch (JSONException e) {
                return object.getString(field);
            }
        } else {
            return object.getString(field);
        }
    }

    public static void replacePinned(final String label, final List objects, final SaveCallback callback) {
        // Unpinning runs before pinning under the same label. An unpin error goes straight to the
        // callback and pinning is skipped.
        ParseObject.unpinAllInBackground(label, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    callback.done(e);
                    return;
                }
                ParseObject.pinAllInBackground(label, objects, callback);
            }
        });
    }

    public static String getErrorMessage(ParseException e) {
        String message = e.getMessage();
        // Only a message wrapped in braces is parsed, so {"code":1,"msg":"Bad"} gives Bad. Invalid
        // JSON, or JSON with no msg, keeps the raw text.
        if (message.startsWith("{") && message.endsWith("}")) {
            try {
                JSONObject object = new JSONObject(message);
                if (object.has("msg")) {
                    message = object.getString("msg");
                }
            } catch (JSONException e2) {
            }
        }
        return message;
    }

    public static ParseFile uploadFile(String name, String path) throws IOException, ParseException {
        // Reads the whole file into memory and saves synchronously, which blocks the caller;
        // errors propagate.
        ParseFile file = new ParseFile(name, FileUtils.readBytes(path));
        file.save();
        return file;
    }

    public static void fetchConfig(ConfigCallback callback) {
        long now = System.currentTimeMillis();
        // Fetches at most once per hour (3,600,000 ms), and calls within that window get the
        // locally cached config. The first call always fetches because the field starts at 0.
        if (now - lastConfigFetch > 60 * 60 * 1000L) {
            lastConfigFetch = now;
            ParseConfig.getInBackground(callback);
        } else {
            callback.done(ParseConfig.getCurrentConfig(), null);
        }
    }

}
