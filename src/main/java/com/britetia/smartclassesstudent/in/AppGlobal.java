/*
 * Holds process-wide state for the app. On startup it stores the application context, installs a
 * default uncaught-exception handler and initializes Firebase. It then restores any saved login
 * response from shared preferences into a static field, which other screens read through
 * getLoginResponse and which login replaces through setLoginResponse.
 */
package com.britetia.smartclassesstudent.in;

import android.app.Application;
import android.content.Context;

import com.britetia.smartclassesstudent.in.manager.SharedPreferenceManager;
import com.britetia.smartclassesstudent.in.manager.UserSessionManager;
import com.britetia.smartclassesstudent.in.model.LoginResponse;
import com.britetia.smartclassesstudent.in.util.AppUncaughtExceptionHandler;
import com.britetia.smartclassesstudent.in.util.Log;
import com.google.firebase.FirebaseApp;

public class AppGlobal extends Application {
    public static Context moContext;
    private static LoginResponse loginResponse;
    public static final String TAG = "AppGlobal";

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the rest of onCreate so getContext already returns a context when Firebase
        // is initialized a few lines below.
        moContext = getApplicationContext();
        Log.i(TAG, "Application started.");
        setExceptionLogger();
        FirebaseApp.initializeApp(getContext());
        SharedPreferenceManager preference = new SharedPreferenceManager(this);
        String responseStr = preference.getLoginResponse();
        // An absent or empty stored string leaves loginResponse null, which the splash screen
        // treats as logged out.
        if (responseStr != null && responseStr.length() > 0) {
            setLoginResponse(new UserSessionManager().parseLoginResponse(responseStr));
        }
    }

    public static Context getContext() {
        return moContext;
    }

    public void setExceptionLogger() {
        Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler());
    }

    public static LoginResponse getLoginResponse() {
        return loginResponse;
    }

    public static void setLoginResponse(LoginResponse loginResponse) {
        AppGlobal.loginResponse = loginResponse;
    }
}
