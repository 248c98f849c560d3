/*
 * Runs the login and notification-token web calls and turns their JSON replies into LoginResponse
 * and UpdateTokenResponse objects. Each entry method checks connectivity, calls
 * Common.callWebservice by method name, then hands the reply text to the matching parse method.
 * ResponseCode carries the outcome: 0 for no internet, 1 when the JSON parsed, and 2 when parsing
 * threw. The login reply is also kept in shared preferences.
 */
package com.britetia.smartclassesstudent.in.manager;

import android.content.Context;
import android.util.Log;

import com.britetia.smartclassesstudent.in.model.LoginResponse;
import com.britetia.smartclassesstudent.in.model.UpdateTokenResponse;
import com.britetia.smartclassesstudent.in.util.Common;
import com.britetia.smartclassesstudent.in.util.WebService;

import org.json.JSONObject;

public class UserSessionManager {
    public static final String TAG = "LoginManager";
    /**
     * Set by doLogin and updateNotificationToken. parseLoginResponse uses it to save the reply, so
     * calling that parser directly while this is still null saves nothing.
     */
    private Context moContext;

    public LoginResponse doLogin(Context context, WebService.Request loRequest) {
        moContext = context;
        LoginResponse loLoginResponse = new LoginResponse();

        if (Common.isInternetAvailable(context)) {
            String lsResponse = Common.callWebservice("Login", loRequest, WebService.CallMethod);
            SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(context);
            // The raw reply is stored before parsing, so it is kept even when the JSON turns out
            // invalid and the result gets code 2.
            loSharedPreferenceManager.saveLoginResponse(lsResponse);
            loLoginResponse = parseLoginResponse(lsResponse);
        }else {
            // no internet
            loLoginResponse.setResponseCode(0);
        }

        return loLoginResponse;
    }

    public LoginResponse parseLoginResponse(String lsResponse) {
        LoginResponse loLoginResponse = new LoginResponse();
        try {
            Log.i(TAG, "Response received");

            JSONObject joChild = new JSONObject(lsResponse);
            // The opt getters do not throw on a missing key; they fall back to false, 0 or an
            // empty string. Only text that is not a JSON object reaches the catch block.
            loLoginResponse.setSuccess(joChild.optBoolean("IsSuccess"));
            loLoginResponse.setEntityId(joChild.optInt("EntityId"));
            loLoginResponse.setEntityType(joChild.optString("EntityType"));
            loLoginResponse.setMessage(joChild.optString("Message"));
            loLoginResponse.setAuthenticationToken(joChild.optString("AuthenticationToken"));
            loLoginResponse.setLiveClassDomainName(joChild.optString("LiveClassDomainName"));
            // Code 1 means only that the reply parsed; whether the server accepted the login is
            // held in Success.
            loLoginResponse.setResponseCode(1);

            // saved response to preference
            SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(moContext);
            loSharedPreferenceManager.saveLoginResponse(lsResponse);
        }
        catch (Exception e) {
            loLoginResponse.setResponseCode(2);
            com.britetia.smartclassesstudent.in.util.Log.logException(e);
        }

        return loLoginResponse;
    }

    //Update Token
    public UpdateTokenResponse updateNotificationToken(Context context, WebService.Request loRequest) {
        moContext = context;

        UpdateTokenResponse loUpdateTokenResponse = new UpdateTokenResponse();

        if (Common.isInternetAvailable(context)) {
            String lsResponse = Common.callWebservice("UpdateNotificationToken_V1", loRequest, WebService.CallMethod);
            loUpdateTokenResponse = parseTokenUpdateResponse(lsResponse);
        }
        else {
            // no internet
            loUpdateTokenResponse.setResponseCode(0);
        }

        return loUpdateTokenResponse;
    }

    public UpdateTokenResponse parseTokenUpdateResponse(String lsResponse) {
        UpdateTokenResponse loUpdateTokenResponse = new UpdateTokenResponse();

        try {
            Log.i(TAG, "Response: " + lsResponse);

            JSONObject joChild = new JSONObject(lsResponse);
            // Follows the same pattern as the login parser but reads only IsSuccess and Message,
            // and saves nothing.
            loUpdateTokenResponse.setSuccess(joChild.optBoolean("IsSuccess"));
            loUpdateTokenResponse.setMessage(joChild.optString("Message"));
            loUpdateTokenResponse.setResponseCode(1);
        }
        catch (Exception e) {
            loUpdateTokenResponse.setResponseCode(2);
            com.britetia.smartclassesstudent.in.util.Log.logException(e);
        }

        return loUpdateTokenResponse;

    }

}
