/*
 * Tracks cache freshness by storing formatted timestamps in KeyValueStore under per-cache keys and
 * comparing them with a pivot time. storeCacheTime writes a timestamp or an empty string, and
 * isCacheExpired treats anything missing, empty or unparseable as expired. The notification cache
 * expires three hours after it was marked, and the user cache is only cleared here.
 */
package unnamed;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class CacheTimestamps {
    private static CacheTimestamps instance;
    private static final Object lock = new Object();

    PackageDates store;

    public static CacheTimestamps getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CacheTimestamps();
                }
            }
        }

        return instance;
    }

    private CacheTimestamps() {
    }

    static Date parseIsoDate(JSONObject isoDate) throws JSONException, ParseException {
        return DateFormatter.parse(isoDate.getString("iso"));
    }

    public static boolean isPackageCacheMissing() {
        // A missing key and an empty value both count as no package cache.
        return TextUtils.isEmpty(KeyValueStore.getString("package-cache-time", null));
    }

    static void storeCacheTime(String key, Date cacheTime) {
        if (cacheTime != null) {
            KeyValueStore.setString(key, DateFormatter.format(cacheTime));
        } else {
            // An empty string, not a removed key, marks the cache as unset; isCacheExpired reads
            // it as expired.
            KeyValueStore.setString(key, "");
        }
    }

    static boolean isCacheExpired(String key, Date pivotTime) {
        String cacheTimeStr = KeyValueStore.getString(key, "");
        Date cacheTime = null;
        if (!TextUtils.isEmpty(cacheTimeStr)) {
            try {
                cacheTime = DateFormatter.parse(cacheTimeStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (cacheTime == null) {
            return true;
        }
        // Only a time strictly older than the pivot is expired; with a null pivot any parseable
        // stored time counts as fresh.
        if (pivotTime != null && cacheTime.getTime() < pivotTime.getTime()) {
            return true;
        }

        return false;
    }

    public static boolean isNotificationCacheExpired() {
        Calendar cal = Calendar.getInstance();
        // The pivot is now minus three hours: a time stored at 10:00 stays fresh until 13:00 and
        // is expired after that.
        cal.add(Calendar.HOUR, -3);
        return isCacheExpired("notification-cache-time", cal.getTime());
    }

    public static void markNotificationCacheTime() {
        Date cacheTime = new Date();
        storeCacheTime("notification-cache-time", cacheTime);
    }

    public static void clearUserCacheTime() {
        storeCacheTime("user-cache-time", null);
    }

    public static void resetUserCacheTime() {
        storeCacheTime("user-cache-time", null);
    }
}
