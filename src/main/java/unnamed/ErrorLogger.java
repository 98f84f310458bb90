package unnamed;

import android.util.Log;
import com.crashlytics.android.Crashlytics;

/**
 * Static class used to log errors. Wraps Crashlytics calls.
 */
public final class ErrorLogger
{
    public static int logError(final String s, final String s2, final Throwable t) {
        // Logs at level 5, the warning level. A null throwable leaves the text after ": " empty.
        Crashlytics.log(Log.WARN, s, s2 + ": " + ((t != null) ? t.getMessage() : ""));
        return 1;
    }
}
