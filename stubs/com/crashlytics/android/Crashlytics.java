package com.crashlytics.android;

/**
 * Stand-in for Crashlytics, which no registry here serves: an exception is written to the
 * platform log instead of a crash-reporting server.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        android.util.Log.e(TAG, "Exception logged", throwable);
    }
}
