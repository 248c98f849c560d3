/*
 * Splash screen that waits 1.5 seconds and then replaces itself with the next screen. It opens
 * WebsiteActivity when AppGlobal holds a successful login response with a non-empty authentication
 * token, and LoginActivity otherwise. The choice is made once in onCreate, and the chosen runnable
 * is posted on a Handler with a delay. Leaving by back or destroying the activity removes that
 * runnable, so no screen opens afterwards.
 */
package com.britetia.smartclassesstudent.in;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.britetia.smartclassesstudent.in.model.LoginResponse;
import com.britetia.smartclassesstudent.in.util.Log;

public class SplashActivity extends Activity {
    private static final String TAG = "Splash";
    // Splash screen timer
    private static final int SPLASH_TIME = 1500;
    Handler moHandler;
    Runnable moRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        showHome();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Each path assigns moRunnable, so it is never null when posted; flgIsLoggedIn decides which
     * screen it opens.
     */
    private void showHome() {
        moHandler = new Handler();
        boolean flgIsLoggedIn = false;
        LoginResponse loginResponse = AppGlobal.getLoginResponse();
        if (loginResponse != null) {
            String lsAuthToken = loginResponse.getAuthenticationToken();
            // A failed response, or a null or empty token, falls through to the login branch.
            if (loginResponse.isSuccess() && lsAuthToken != null && !lsAuthToken.isEmpty()) {
                Log.i(TAG, "lsAuthToken present");
                flgIsLoggedIn = true;
                moRunnable = new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.finish();
                        Intent intent = new Intent(SplashActivity.this, WebsiteActivity.class);
                        startActivity(intent);
                    }
                };
            }
        }
        Log.i(TAG, "flgIsLoggedIn: " + flgIsLoggedIn);
        if (!flgIsLoggedIn) {
            moRunnable = new Runnable() {
                @Override
                public void run() {
                    SplashActivity.this.finish();
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            };
        }
        // SPLASH_TIME is in milliseconds, so 1500 gives the 1.5-second delay.
        moHandler.postDelayed(moRunnable, SPLASH_TIME);
    }

    @Override
    public void onBackPressed() {
        // Removing the callback first stops the pending runnable from opening the next screen
        // after the user has backed out.
        if (moHandler != null) {
            moHandler.removeCallbacks(moRunnable);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A splash that is recreated, e.g. on rotation, posts its own runnable; the old one must
        // not run too.
        if (moHandler != null) {
            moHandler.removeCallbacks(moRunnable);
        }
        super.onDestroy();
    }
}
