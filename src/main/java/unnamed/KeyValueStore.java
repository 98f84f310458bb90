/*
 * Reads and writes single values in the app's default SharedPreferences, looking the preferences
 * up from the app context on every call. Each setter opens its own editor and applies one change.
 * Several settings are therefore written as separate asynchronous applies rather than as one
 * batch.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalsavel.common.app.BaseNABApp;

import java.util.Set;

/**
 * Wrapper for setting and getting data to and from the device's key/value store.
 */
public final class KeyValueStore
{
    public static boolean getBoolean(final String key, final boolean defaultValue) {
        // Reading a key that was stored under a different type throws ClassCastException, as
        // SharedPreferences does.
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getBoolean(key, defaultValue);
    }

    public static int getInt(final String key, final int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getInt(key, defaultValue);
    }

    public static long getLong(final String key) {
        // There is no default parameter, so a missing key yields 0.
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getLong(key, 0L);
    }

    public static String getString(final String key, final String defaultValue) {
        // A missing key yields defaultValue, which may be null.
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getString(key, defaultValue);
    }

    public static void setBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no write error reaches the caller.
        edit.apply();
    }

    public static void setInt(final String key, final int value) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void setLong(final String key, final long value) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void setString(final String key, final String value) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void setStringSet(final String key, final Set<String> values) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putStringSet(key, values);
        edit.apply();
    }
}
