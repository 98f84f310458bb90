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
    /**
     * Reads the app's default preferences. A key stored under a different type throws
     * ClassCastException.
     */
    public static boolean getBoolean(final String s, final boolean b) {
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getBoolean(s, b);
    }

    public static int getInt(final String s, final int n) {
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getInt(s, n);
    }

    /**
     * A missing key reads as 0, so an absent key and a stored 0 look the same.
     */
    public static long getLong(final String s) {
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getLong(s, 0L);
    }

    public static String getString(final String s, final String s2) {
        return PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).getString(s, s2);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background. A process
     * killed right after may lose the write.
     */
    public static void setBoolean(final String s, final boolean b) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putBoolean(s, b);
        edit.apply();
    }

    public static void setInt(final String s, final int n) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putInt(s, n);
        edit.apply();
    }

    public static void setLong(final String s, final long n) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putLong(s, n);
        edit.apply();
    }

    public static void setString(final String s, final String s2) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putString(s, s2);
        edit.apply();
    }

    public static void setStringSet(final String s, final Set<String> set) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(BaseNABApp.getAppContext()).edit();
        edit.putStringSet(s, set);
        edit.apply();
    }
}
