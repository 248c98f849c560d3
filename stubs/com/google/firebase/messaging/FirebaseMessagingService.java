package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService, which no registry here serves. The host
 * starts it with the MESSAGING_EVENT intent: a "token" extra is a new token, anything else a
 * message whose extras are its sender ("from") and data.
 */
public class FirebaseMessagingService extends Service {
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle loExtras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (loExtras.containsKey(EXTRA_TOKEN)) {
            onNewToken(loExtras.getString(EXTRA_TOKEN));
        } else {
            // This runs on the main thread, where Firebase calls it on a background thread.
            onMessageReceived(new RemoteMessage(loExtras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
