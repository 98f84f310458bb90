/*
 * Reads version details from the package manager and builds service URLs from the service_endpoint
 * string resource, switching between development and production paths on AppPrefs.debugMode.
 * isDebugBuild caches its answer after the first call, and getVersionScore turns the version name
 * into one comparable integer. It also supplies fixed values and implements UrlResolver through
 * resolveUrl.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

public final class VersionInfo implements UrlResolver {
    private static Boolean debugCache;
    private static final Object lock = new Object();

    public static boolean isDebugBuild() {
        // Computed once under the lock and then cached; the Unknown name returned by a failed
        // lookup counts as not debug.
        if (debugCache == null) {
            synchronized (lock) {
                if (debugCache == null) {
                    Context context = App.getContext();
                    String versionName = getVersionName(context);
                    debugCache = versionName.endsWith("-DEBUG");
                }
            }
        }

        return debugCache;
    }

    public static String getPackageName(Context context) {
        String packageName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarningWithError("version", "Cannot get package name", e);
            packageName = "Unknown";
        }

        return packageName;
    }

    public static String getVersionName(Context context) {
        String result = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarningWithError("version", "Cannot get version name", e);
            // A failed lookup yields the literal Unknown instead of an exception.
            result = "Unknown";
        }

        return result;
    }

    public static String getLongEncodedValue() {
        return "e34jcC87Mx8gNyoSPRNRBmA8BRp4JwYWKgQfBjJmWRkJGjwSNyE5dnU3IQ8hcjQLPFcGKyRdDwkBHCdQVi4QAg8qDnFiQUF9XDBRDxI/BjMaADRnNgAoKgh4DV5PLGgod2AROAEXKiUROwpHHjoHBRRPAARFYR0+YxwXfwYtCXIhI14jWDkyJCE7NT5qKVMEDQQyPSQgEQV3DxMscRkOA18JY086FwcMZDwyZxk0fAI8GANwNlFjHjImGFACMzodWAAEQQgPGhwaC11YJi5EIS4mOXlce2YZais+NWITNysGehleM2gTQBFgHg8aAiM1Kjl4MysyNRIyTX4fWkYoJzo9ZmIGAU8UBHFDXzkhPjh0IFw5EQAhHwUIczxnYiJDKggAYRAIAg8MF18HEQl8FV8DJh8RAxgoGUMiAXIJQQE5LwRtbj5XDxhDBlpBVFgVAl0zOxMPGloEBxsBHzwkFhZQB3R8IXAQegABOhNqVBtTfBltGVcACkM7EgZzYnI0ZjARABIkETY=";
    }

    public static String getShortEncodedValue() {
        return "gH86TgxhpDdMwQnGK7gT8UzCxSur4rgj5Sf2qJzZpHTjPcM3";
    }

    public static String getMediumEncodedValue() {
        return "UX9SBDI2CjkSFCUuIilWBhJ8UgwBIzkTExYlN0dFBjJxABNiBQwIb0QuMCQCUBsNPg5YNyBPAzgGMi9FPwY2IEArIHsPSC1B";
    }

    /*
     * PurchaseManager reads its billing key parts under these three names. Nothing in the code shows
     * which encoded value above each of them is, so they stay unjoined and give no key: the billing
     * stand-in needs none, and every purchase stays unpaid.
     */
    public static String getSigningSalt() {
        return "";
    }

    public static String getClientToken() {
        return "";
    }

    public static String getSecretKey() {
        return "";
    }

    public static String getPingUrl() {
        // debugMode is read on every call, so changing it switches the endpoint right away.
        if (AppPrefs.debugMode) {
            return App.getContext().getString(R.string.service_endpoint) + "/development.json";
        }

        return App.getContext().getString(R.string.service_endpoint) + "/production.json";
    }

    @Override
    public final String resolveUrl(String shortUrl) {
        String baseUrl;
        if (AppPrefs.debugMode) {
            baseUrl = App.getContext().getString(R.string.service_endpoint) + "/1/app-dev/u/";
        } else {
            baseUrl = App.getContext().getString(R.string.service_endpoint) + "/1/app/u/";
        }
        // For shortUrl abc outside debug mode this gives the endpoint followed by /1/app/u/abc.
        return baseUrl + shortUrl;
    }

    public static String getGeoLookupUrl() {
        return App.getContext().getString(R.string.service_endpoint) + "/code.php";
    }

    public static int getDefaultCodeA() {
        return 5730;
    }

    public static int getDefaultCodeB() {
        return 7077;
    }

    public static int getDefaultCodeC() {
        return 14287;
    }

    /**
     * Weights the first three dot-separated parts by 100, 10 and 1, using only each part's leading
     * digits: 2.13.4-DEBUG gives 200 + 130 + 4 = 334.
     */
    public static int getVersionScore() {
        String versionName = getVersionName(App.getContext());
        String[] tokens = versionName.split("\\.");
        int index = 0;
        int result = 0;
        while (index < tokens.length && index < 3) {
            String token = tokens[index];
            StringBuilder digits = new StringBuilder("");

            for (char c : token.toCharArray()) {
                // Stops at the first non-digit, so 4-DEBUG contributes 4 and a part starting with
                // a letter contributes 0.
                if (c < '0' || c > '9') {
                    // This is not a number.
                    break;
                }
                digits.append(c);
            }
            String digitsString = digits.toString();
            if (digitsString.length() > 0) {
                // Parts are not limited to one digit, so 1.10.0 scores 200, the same as 2.0.0; a
                // digit run too large for int makes Integer.valueOf throw.
                result += (int) (Integer.valueOf(digitsString) * Math.pow(10, 2 - index));
            }
            index++;
        }

        return result;
    }
}
