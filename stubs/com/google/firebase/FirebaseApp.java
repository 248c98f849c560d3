package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp, which no registry here serves: it keeps the application
 * context for the other Firebase stand-ins.
 */
public class FirebaseApp {
    private static FirebaseApp moInstance;
    private final Context moContext;

    private FirebaseApp(Context context) {
        moContext = context.getApplicationContext();
    }

    /**
     * Each call replaces the instance; Firebase returns the existing one.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        moInstance = new FirebaseApp(context);
        return moInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (moInstance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return moInstance;
    }

    public Context getApplicationContext() {
        return moContext;
    }
}
