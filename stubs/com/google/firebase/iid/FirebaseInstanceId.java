package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId, which no registry here serves: this install's
 * token is made once and kept in the app's own preferences; no messaging server is reached.
 */
public class FirebaseInstanceId {
    private static final String PREFERENCES = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    /**
     * A new object on every call, where Firebase returns one instance per app.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context loContext = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences loPreferences = loContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String lsToken = loPreferences.getString(KEY_TOKEN, null);
        if (lsToken == null) {
            lsToken = UUID.randomUUID().toString();
            loPreferences.edit().putString(KEY_TOKEN, lsToken).commit();
        }
        final String lsResult = lsToken;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return lsResult;
            }
        });
    }
}
