package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service (com.crashlytics.android.Crashlytics),
 * which no public registry serves. Log lines and logged exceptions go to android.util.Log;
 * nothing is collected or sent.
 */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Writes one line at the given priority (Log.DEBUG, Log.WARN, ...) under the given tag. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    /** Writes a caught exception with its stack trace. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
