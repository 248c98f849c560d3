/*
 * Stores the raw login reply text under the key LoginResponse in the app's default shared
 * preferences, and reads or removes it again.
 */
package com.britetia.smartclassesstudent.in.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceManager {
    private static final String TAG = "SharedPreferenceManager";

    private Context moContext;
    private SharedPreferences moSharedPreferences;

    public SharedPreferenceManager(Context context) {
        moContext = context;

        // With a null context no preferences are opened, so saving and clearing do nothing and
        // getLoginResponse returns null.
        if (moContext != null) {
            moSharedPreferences = PreferenceManager.getDefaultSharedPreferences(moContext.getApplicationContext());
        }
    }

    public void saveLoginResponse(String login_response) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences.edit();
            editor.putString("LoginResponse", login_response);
            // commit writes to storage before it returns, so a read made right after sees the new
            // value.
            editor.commit();
        }
    }

    public void clearLoginResponse() {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences.edit();
            editor.remove("LoginResponse");
            editor.commit();
        }
    }

    public String getLoginResponse() {
        if (moSharedPreferences != null) {
            // Returns an empty string when nothing has been saved.
            return moSharedPreferences.getString("LoginResponse", "");
        }
        return null;
    }

}
