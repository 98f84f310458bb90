/*
 * Central app preferences: typed getters and setters over KeyValueStore, each pair sharing one
 * string key, with the getter's default used until the setter has run, plus build-type detection
 * from the version name suffix and fixed package identifiers. The build type is resolved once at
 * class load into isDebugBuild, so the app context must be reachable before this class is first
 * used.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;

import java.util.Date;

final public class AppPrefs {
    /**
     * The deprecated Date constructor takes the year as an offset from 1900 and a zero-based
     * month, and builds local midnight in the device's default time zone.
     */
    public static final Date epochDate = new Date(2014 - 1900, 0, 1);
    public static boolean debugMode = false;
    public static boolean isDebugBuild;

    static {
        // DESIGN builds count as debug here too, while VersionInfo.isDebugBuild only checks the
        // -DEBUG suffix, so a version name ending in -DESIGN gives true here and false there.
        isDebugBuild = getBuildType() != AppPrefs.BuildType.RELEASE;
    }

    public enum BuildType {
        DEBUG,
        RELEASE,
        DESIGN;
    }

    /**
     * Classifies by version name suffix, e.g. 2.1-DEBUG gives DEBUG, 2.1-DESIGN gives DESIGN and
     * anything else RELEASE; if the package info cannot be read it also falls back to RELEASE.
     */
    public static BuildType getBuildType() {
        BuildType result;
        Context context = App.getContext();
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName.endsWith("-DEBUG")) {
                result = BuildType.DEBUG;
            } else if (versionName.endsWith("-DESIGN")) {
                result = BuildType.DESIGN;
            } else {
                result = BuildType.RELEASE;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = BuildType.RELEASE;
        }

        return result;
    }

    public static int getVersionCode() {
        return KeyValueStore.getInt("version-code", 0);
    }

    public static void setVersionCode(int versionCode) {
        KeyValueStore.setInt("version-code", versionCode);
    }

    public static boolean isAssetUnpacked() {
        return KeyValueStore.getBoolean("asset-unpacked", false);
    }

    public static void markAssetUnpacked() {
        KeyValueStore.setBoolean("asset-unpacked", true);
    }

    public static String getProPackId() {
        return "com.zalsavel.fuzel.android.propack";
    }

    public static String getLayoutsPackageId() {
        return "com.zalsavel.fuzel.android.layouts";
    }

    public static String get199CreditsPackageId() {
        return "com.zalsavel.fuzel.android.199credits";
    }

    public static String get499CreditsPackageId() {
        return "com.zalsavel.fuzel.android.499credits";
    }

    public static String get699CreditsPackageId() {
        return "com.zalsavel.fuzel.android.699credits";
    }

    public static String getOneTimeOfferPackageId() {
        return "com.zalsavel.fuzel.android.onetimeoffer";
    }

    public static String getRemoveAdsPackageId() {
        return "com.zalsavel.fuzel.android.removeads";
    }

    public static void setShowBetaPackages(boolean showBetaPackages) {
        KeyValueStore.setBoolean("show-beta-packages", showBetaPackages);
    }

    public static boolean isShowBetaPackages() {
        // Until a value is stored, beta packages are shown exactly on builds that VersionInfo
        // reports as debug.
        return KeyValueStore.getBoolean("show-beta-packages", VersionInfo.isDebugBuild());
    }

    public static void setSignUpCredits(int credits) {
        KeyValueStore.setInt("sign-up-credits", credits);
    }

    public static int getSignUpCredits() {
        // 120 is returned until claimSignUpAchievement stores the server's award.
        return KeyValueStore.getInt("sign-up-credits", 120);
    }

    public static void setUserCountry(String countryCode) {
        KeyValueStore.setString("user-country", countryCode);
        Crashlytics.log(Log.INFO, "country", "Country detected: " + countryCode);
    }

    public static String getUserCountry() {
        // Falls back to US until a country is stored; whether detection happened is tracked
        // separately by user-country-detected.
        return KeyValueStore.getString("user-country", "US");
    }

    public static void markUserCountryDetected() {
        KeyValueStore.setBoolean("user-country-detected", true);
    }

    public static boolean isUserCountryDetected() {
        return KeyValueStore.getBoolean("user-country-detected", false);
    }

    public static void setRemindNewFreePacks(boolean value) {
        KeyValueStore.setBoolean("remind-new-free-packs", value);
    }

    public static boolean isRemindNewFreePacks() {
        return KeyValueStore.getBoolean("remind-new-free-packs", true);
    }

    public static void markAppFirstRunDone() {
        // The flag is inverted: it reads true by default and is stored as false once the first run
        // is marked done.
        KeyValueStore.setBoolean("app-first-run", false);
    }

    public static boolean isAppFirstRun() {
        return KeyValueStore.getBoolean("app-first-run", true);
    }
}
