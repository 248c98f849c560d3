/*
 * Login screen that checks the entered username and password and sends them to the login web
 * service on a background task, together with a device ID and a Firebase notification token. On
 * success it stores the response in AppGlobal and opens WebsiteActivity. On creation it asks for
 * storage and camera permissions. Once that request is answered, granted or denied, it asks for
 * phone-state permission, so the two requests run one after the other. The notification token
 * arrives asynchronously and is kept in a field that the login task reads when it builds the
 * request.
 */
package com.britetia.smartclassesstudent.in;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.britetia.smartclassesstudent.in.manager.UserSessionManager;
import com.britetia.smartclassesstudent.in.model.LoginResponse;
import com.britetia.smartclassesstudent.in.util.Common;
import com.britetia.smartclassesstudent.in.util.Log;
import com.britetia.smartclassesstudent.in.util.WebService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "LoginActivity";

    private EditText moEtEmail, moEtPassword;

    private String msNotificationToken;

    private static final int RC_CAMERA_STORAGE = 102;
    private static final int RC_PHONE_STATE = 103;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initializeComponents();
        FirebaseApp.initializeApp(LoginActivity.this);
        checkStorageCameraPermission();
    }

    /**
     * EasyPermissions calls this method again once every RC_PHONE_STATE permission is granted; if
     * they are already held, it does nothing.
     */
    @AfterPermissionGranted(RC_PHONE_STATE)
    private void checkPhoneStatePermission() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.request_location_permission),
                    RC_PHONE_STATE, perms);
        }
    }

    /**
     * Called from onCreate, and again by EasyPermissions once both permissions are granted; when
     * they are already held it does nothing.
     */
    @AfterPermissionGranted(RC_CAMERA_STORAGE)
    private void checkStorageCameraPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.request_read_write_permission),
                    RC_CAMERA_STORAGE, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsGranted");
        // Only the camera and storage result chains on to the phone-state request; a phone-state
        // grant needs no further step.
        switch (requestCode) {
            case RC_CAMERA_STORAGE:
                checkPhoneStatePermission();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsDenied");
        // A denied camera and storage request still moves on to phone state. For other request
        // codes, a permanently denied permission can only be changed in system settings, so the
        // settings dialog is shown.
        switch (requestCode) {
            case RC_CAMERA_STORAGE:
                checkPhoneStatePermission();
                break;
            default:
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    new AppSettingsDialog.Builder(this).build().show();
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A phone-state grant under Common's request code calls Common.getDeviceIMEI here. Every
        // result is then passed to EasyPermissions, which dispatches to onPermissionsGranted or
        // onPermissionsDenied and to any matching @AfterPermissionGranted method.
        if (requestCode == Common.RC_READ_PHONE_STATE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Common.getDeviceIMEI(LoginActivity.this);
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }


    /**
     * Binds the two input fields and starts fetching the Firebase instance token. The callback
     * runs later, so msNotificationToken stays null until the fetch succeeds.
     */
    public void initializeComponents() {
        moEtEmail = findViewById(R.id.etEmail);
        moEtPassword = findViewById(R.id.etPassword);

        //Firebase code
        FirebaseInstanceId.getInstance().getInstanceId().
                addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure the exception is logged and the token remains null.
                        if (!task.isSuccessful()) {
                            Log.logException(TAG, task.getException());
                            return;
                        }
                        msNotificationToken = task.getResult().getToken();
                        Log.i(TAG, "Notification Token received");
                    }
                });
    }

    /**
     * Checks both fields rather than stopping at the first, so each empty field shows its own
     * error. Length is taken before trimming, so a field holding only spaces passes here.
     */
    public boolean validateLogin() {
        boolean valid = true;
        if (moEtEmail.getText().length() == 0) {
            moEtEmail.setError(getString(R.string.required_username));
            valid = false;
        }
        if (moEtPassword.getText().length() == 0) {
            moEtPassword.setError(getString(R.string.required_password));
            valid = false;
        }
        return valid;
    }

    public void btnLogin_Click(View view) {
        if (validateLogin()) {
            new LoginAsync().execute();
        }
    }

    /**
     * The forgot-password action string is set as the intent action, and CLEAR_TOP reuses an
     * existing WebsiteActivity from the back stack.
     */
    public void tvForgetPassword_Click(View view) {
        Intent mIntent = new Intent(LoginActivity.this, WebsiteActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.setAction(getString(R.string.action_forgot_password));
        startActivity(mIntent);
    }

    /**
     * Runs the login call off the UI thread while a spinner dialog is shown; the dialog's Cancel
     * button cancels the task.
     */
    public class LoginAsync extends AsyncTask<String, String, LoginResponse> {
        ProgressDialog moProgress;

        public LoginAsync() {
            moProgress = new ProgressDialog(LoginActivity.this);
        }

        @Override
        protected void onPreExecute() {
            moProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            moProgress.setMessage(getString(R.string.loading_login));
            // Back presses and outside taps do not dismiss the spinner; only the Cancel button or
            // onPostExecute closes it.
            moProgress.setCancelable(false);
            moProgress.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // After cancel(true), AsyncTask skips onPostExecute, so none of the result
                    // handling below runs.
                    LoginAsync.this.cancel(true);
                }
            });
            moProgress.show();
        }

        @Override
        protected LoginResponse doInBackground(String... strings) {
            WebService moWebService = new WebService();
            WebService.Request moRequest = moWebService.new Request();
            // The keys are the service's parameter names. Username and password are trimmed here,
            // after validation.
            moRequest.KeyValuePairs.add(new BasicNameValuePair("_strUserName", moEtEmail.getText().toString().trim()));
            moRequest.KeyValuePairs.add(new BasicNameValuePair("_strPassword", moEtPassword.getText().toString().trim()));
            moRequest.KeyValuePairs.add(new BasicNameValuePair("_strDeviceID", Common.getDeviceIMEI(LoginActivity.this)));
            moRequest.KeyValuePairs.add(new BasicNameValuePair("_intDeviceType", String.valueOf(1)));
            moRequest.KeyValuePairs.add(new BasicNameValuePair("_strNotificationToken", msNotificationToken));

            // UserSessionManager.doLogin makes the call and returns the LoginResponse whose
            // response code onPostExecute branches on.
            return new UserSessionManager().doLogin(LoginActivity.this, moRequest);
        }

        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            moProgress.dismiss();
            Log.i(TAG, "Login Response Code: " + loginResponse.getResponseCode());
            // Code 1 is the only case that reads isSuccess and getMessage. Code 2 shows an
            // invalid-response error and code 0 a network error; any other code produces only the
            // log line above.
            if (loginResponse.getResponseCode() == 1) {
                if (loginResponse.isSuccess()) {
                    // The response is stored globally before WebsiteActivity starts so that
                    // activity can read it. Finishing first keeps the login screen off the back
                    // stack.
                    AppGlobal.setLoginResponse(loginResponse);
                    LoginActivity.this.finish();
                    Intent mIntent = new Intent(LoginActivity.this, WebsiteActivity.class);
                    startActivity(mIntent);
                } else {
                    AlertDialog.Builder oBuilder = new AlertDialog.Builder(LoginActivity.this);
                    oBuilder.setMessage(loginResponse.getMessage());
                    oBuilder.setCancelable(false);
                    oBuilder.setPositiveButton(getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK clears both fields so the user types the credentials again.
                            moEtEmail.setText("");
                            moEtPassword.setText("");
                            dialog.dismiss();
                        }
                    });
                    oBuilder.show();
                }
            } else if (loginResponse.getResponseCode() == 2) {
                Common.showInvalidResponseError(LoginActivity.this, R.string.error_invalid_response, false);
            } else if (loginResponse.getResponseCode() == 0) {
                Common.showNetworkError(LoginActivity.this, false);
            }
        }
    }
}
