package com.mopub.common.logging;

import android.util.Log;

/**
 * Stand-in for the MoPub SDK's logger com.mopub.common.logging.MoPubLog: writes to
 * android.util.Log under the tag "MoPub".
 */
public final class MoPubLog {

    private static final String TAG = "MoPub";

    private MoPubLog() {
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
