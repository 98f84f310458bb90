package unnamed;

import android.util.Log;
import com.crashlytics.android.Crashlytics;

/**
 * Static class used to log errors. Wraps Crashlytics calls.
 */
public final class ErrorLogger
{
    public static int logError(final String tag, final String message, final Throwable t) {
        // A null throwable leaves the text after ": " empty.
        Crashlytics.log(Log.WARN, tag, message + ": " + ((t != null) ? t.getMessage() : ""));
        return 1;
    }
}
