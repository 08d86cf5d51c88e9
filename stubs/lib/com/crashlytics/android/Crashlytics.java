package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK, which no registry here serves: only the member the app calls.
 * Exceptions are written to the Android log instead of a crash-report server.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
