/*
 * Sends log lines to Crashlytics at debug, warning or error level, and every method returns 1.
 * logErrorWithException also reports the throwable itself. logWarningWithError accepts a null
 * throwable and logs an empty message part in its place, while logDebugWithError and logWarning
 * call getMessage on the throwable directly.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Logger {

    public static int logDebugWithError(final String tag, final String message, final Throwable e) {
        Crashlytics.log(Log.DEBUG, tag, message + ": " + e.getMessage());
        return 1;
    }

    public static int logWarning(final String tag, final Throwable e) {
        Crashlytics.log(Log.WARN, tag, e.getMessage());
        return 1;
    }

    public static int logWarningWithError(final String tag, final String msg, final Throwable e) {
        Crashlytics.log(Log.WARN, tag, msg + ": " + (e != null ? e.getMessage() : ""));
        return 1;
    }

    public static int logError(final String tag, final String msg) {
        Crashlytics.log(Log.ERROR, tag, msg);
        return 1;
    }

    public static int logErrorWithException(final String tag, final String msg, final Throwable e) {
        Crashlytics.log(Log.ERROR, tag, msg);
        Crashlytics.logException(e);
        return 1;
    }
}
