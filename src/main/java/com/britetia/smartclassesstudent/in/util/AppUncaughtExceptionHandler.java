/*
 * Records each exception that no thread caught in the app log and Crashlytics, then passes it on
 * to the default handler that was installed when this handler was built.
 */
package com.britetia.smartclassesstudent.in.util;

import com.crashlytics.android.Crashlytics;

public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static String TAG = "Uncaught Exceptions";

    Thread.UncaughtExceptionHandler moDefaultUncaughtExceptionHandler;

    public AppUncaughtExceptionHandler() {
        moDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        Log.logException(TAG, ex);
        Crashlytics.logException(ex);
        // Forwarding comes last, so the captured handler runs its own crash handling only after
        // both logs have the exception.
        moDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}
