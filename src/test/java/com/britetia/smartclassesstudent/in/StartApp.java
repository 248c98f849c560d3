package com.britetia.smartclassesstudent.in;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import schoolservice.SchoolWebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: plays the host's part as Android would, with the stand-in school service
 * running on this machine. Robolectric creates the application first; this starts the manifest's
 * launcher activity and, after the splash's 1.5 s, prints the screen that shows. Given a user name
 * and password, it allows the permissions that the login screen asks for, types them in, taps
 * Login and prints where that leads.
 * Run: mvn test -Dtest=StartApp [-Duser=NAME -Dpassword=PASSWORD]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in school service: " + SchoolWebService.start());
        Context context = RuntimeEnvironment.getApplication();
        // a device has an id of its own
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, Host.DEVICE_ID);
        Activity splash = Host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        System.out.println("Shows: " + splash.getClass().getSimpleName());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Activity screen = show(Host.nextStarted(splash));
        String user = System.getProperty("user");
        if (screen instanceof LoginActivity && user != null) {
            while (Host.answerPermissions(screen, true) != null) {
                System.out.println("Allows the permissions asked for");
            }
            ((EditText) screen.findViewById(R.id.etEmail)).setText(user);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
            System.out.println("Taps Login as " + user);
            screen.findViewById(R.id.btnLogin).performClick();
            final Activity login = screen;
            Host.waitFor(() -> login.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            if (login.isFinishing()) {
                show(Host.nextStarted(login));
            } else {
                System.out.println("Stays on LoginActivity with the dialog: " + Host.dialogMessage());
            }
        }
    }

    private static Activity show(Intent next) throws Exception {
        Activity screen = Host.launch(next);
        System.out.println("Shows: " + screen.getClass().getSimpleName());
        if (screen instanceof WebsiteActivity) {
            WebView webView = screen.findViewById(R.id.webview);
            System.out.println("Portal address: " + shadowOf(webView).getLastLoadedUrl());
        }
        return screen;
    }
}
