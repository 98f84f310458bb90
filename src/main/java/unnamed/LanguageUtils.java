/*
 * Keeps the app's language code, cached in memory and stored under the "app-language" key. When
 * nothing is stored, it falls back to the device language if that appears in the
 * available_languages resource, otherwise "en".
 */
package unnamed;

import android.content.Context;

import com.zalsavel.common.app.BaseNABApp;

import java.util.Locale;
import com.zalsavel.fuzel.app.R;

public final class LanguageUtils {

	private static String language;

	public static synchronized String getLanguage() {
		if ( language == null ) {
			// detectSystemLanguage runs on the first call even when a stored value exists, because
			// Java evaluates the default argument first.
			language = KeyValueStore.getString("app-language", detectSystemLanguage());
		}
		return language;
	}

	public static synchronized void setLanguage(String detectedLanguage) {
		language = detectedLanguage;
		KeyValueStore.setString("app-language", language);
	}

	public static String detectSystemLanguage() {
		String result = "en";
		Context ctx = BaseNABApp.getAppContext();
		String lang = Locale.getDefault().getLanguage();
		String[] locales = ctx.getApplicationContext().getResources().getStringArray(R.array.available_languages);
		for ( String locale : locales ) {
			// Case-insensitive, so a device language "FR" matches an entry "fr", and the array's
			// own spelling is returned.
			if ( locale.equalsIgnoreCase(lang) ) {
				result = locale;
				break;
			}
		}
		return result;
	}

}
