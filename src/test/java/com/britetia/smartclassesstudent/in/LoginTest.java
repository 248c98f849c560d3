/*
 * Robolectric tests that drive the sign-in screen against a SchoolWebService started once for the
 * class. The cases cover an accepted sign-in that stores the session and opens the portal, a
 * rejected one, empty fields, an unreachable service, no network, and a cancelled call. Other
 * tests deliver messaging tokens through MyFirebaseMessagingService, restart through the splash
 * screen, and exercise WebService's request-URL and download helpers. Before each test,
 * Host.newProcess clears the in-memory session and FileProvider's cache and sets the device id.
 */
package com.britetia.smartclassesstudent.in;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.britetia.smartclassesstudent.in.manager.SharedPreferenceManager;
import com.britetia.smartclassesstudent.in.model.LoginResponse;
import com.britetia.smartclassesstudent.in.services.MyFirebaseMessagingService;
import com.britetia.smartclassesstudent.in.util.WebService;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import schoolservice.SchoolWebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Context context;

    /**
     * One running service serves every test. The unreachable-service test stops it and restarts it
     * in finally, so later tests still find it.
     */
    @BeforeClass
    public static void startService() throws Exception {
        SchoolWebService.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        context = RuntimeEnvironment.getApplication();
        // Granted up front so that no permission request starts on top of the activities under
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Types the name and password, taps Login and waits for the sign-in to end. */
    static LoginActivity signIn(String user, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Holds once the activity finishes on success, or once the latest dialog is no longer the
        // progress dialog because an error dialog replaced it. If neither happens within 30 s, the
        // assertion fails.
        assertTrue(Host.waitFor(() -> login.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        return login;
    }

    @Test
    public void acceptedSignInKeepsTheSessionAndOpensThePortal() throws Exception {
        LoginActivity login = signIn("asha.rao", "Asha@2024");
        assertTrue(login.isFinishing());
        LoginResponse session = AppGlobal.getLoginResponse();
        // The service knows this account as entity 1001.
        assertEquals(1001, session.getEntityId());
        // The stored login reply must carry the same token as the session in memory.
        assertTrue(new SharedPreferenceManager(context).getLoginResponse().contains(session.getAuthenticationToken()));

        // nextStarted skips permission-request intents, and launch creates, starts and resumes the
        // activity that was started.
        Activity portal = Host.launch(Host.nextStarted(login));
        assertEquals(WebsiteActivity.class, portal.getClass());
        // The portal URL carries the entity id, the device id that Host set as ANDROID_ID, and the
        // session token.
        assertEquals("https://learning-portal.example/student/home?entityId=1001&deviceId=" + Host.DEVICE_ID + "&token="
                + session.getAuthenticationToken(), shadowOf((WebView) portal.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void rejectedSignInShowsTheMessageAndOkClearsTheFields() throws Exception {
        LoginActivity login = signIn("asha.rao", "wrong");
        assertFalse(login.isFinishing());
        assertNull(AppGlobal.getLoginResponse());
        // Checks the exact literal text of the error dialog rather than a string resource.
        assertEquals("Invalid user name or password.", Host.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the OK handler's posted work before checking that both fields were cleared.
        ShadowLooper.idleMainLooper();
        assertEquals("", ((EditText) login.findViewById(R.id.etEmail)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
    }

    @Test
    public void emptyFieldsShowBothErrorsAndSendNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.required_username), ((EditText) login.findViewById(R.id.etEmail)).getError());
        assertEquals(login.getString(R.string.required_password), ((EditText) login.findViewById(R.id.etPassword)).getError());
        // No dialog at all means no progress dialog appeared, so no request was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServiceShowsInvalidResponseAndNoNetworkTheNetworkError() throws Exception {
        SchoolWebService.stop();
        try {
            signIn("asha.rao", "Asha@2024");
            // Connectivity still reports a network, so a call that gets no reply ends in the
            // invalid-response message rather than the network one.
            assertEquals(context.getString(R.string.error_invalid_response), Host.dialogMessage());
        } finally {
            SchoolWebService.start();
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isInternetAvailable is false, so the network error shows before
        // any call is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        signIn("asha.rao", "Asha@2024");
        assertEquals(context.getString(R.string.error_network), Host.dialogMessage());
        assertNull(AppGlobal.getLoginResponse());
    }

    @Test
    public void cancelStopsTheSignIn() throws Exception {
        // the call waits until Cancel is tapped, so that its reply can't come first
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask background work waits in this executor until runAll, so the Cancel tap is
        // handled before the call runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText("asha.rao");
        ((EditText) login.findViewById(R.id.etPassword)).setText("Asha@2024");
        login.findViewById(R.id.btnLogin).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The neutral button is the progress dialog's Cancel.
        progress.getButton(ProgressDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Lets the call run and return after the cancel. The idle that follows delivers its result
        // to the main thread, where it must have no effect.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        assertFalse(login.isFinishing());
        assertNull(Host.nextStarted(login));
        assertNull(AppGlobal.getLoginResponse());
    }

    private static void deliverNewToken(String token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class)
                .putExtra("token", token);
        // Delivers the token to the messaging service in an intent extra, through create and
        // startCommand.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void newTokenIsStoredForTheSignedInStudentAndTheNextStartStillOpensThePortal() throws Exception {
        signIn("ben.okafor", "Ben@2024");
        deliverNewToken("token-after-sign-in");
        // The service recorded the new token against entity 1002, the student signed in above.
        assertEquals("token-after-sign-in", SchoolWebService.notificationToken(1002));

        // The memory session is cleared and Application.onCreate runs again. If the portal is
        // still reached, the stored sign-in alone is enough to skip the login screen.
        AppGlobal.setLoginResponse(null);
        RuntimeEnvironment.getApplication().onCreate();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances main-looper time by 1.5 s so the splash screen's delayed start can run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(WebsiteActivity.class.getName(), Host.nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void newTokenWithNobodySignedInIsNotSent() {
        deliverNewToken("token-of-nobody");
        // None of the three accounts, 1001 to 1003, received the token sent while nobody was
        // signed in.
        for (int entityId = 1001; entityId <= 1003; entityId++) {
            assertNotEquals("token-of-nobody", SchoolWebService.notificationToken(entityId));
        }
    }

    @Test
    public void webServiceHelpersBuildTheQueryAndSaveADownload() throws Exception {
        // Request is an inner class, so it needs a WebService instance.
        WebService.Request request = new WebService().new Request();
        // With no request, the URL is the service address, a double slash and the method name,
        // with no query.
        assertEquals(WebService.SOAP_URL + "//Login", WebService.getReqestURL("Login", null));
        request.addKeyValuePair(new BasicNameValuePair("_strUserName", "chen.li"));
        request.addKeyValuePair(new BasicNameValuePair("_strPassword", "Chen@2024"));
        // The '@' appears as typed, so getReqestURL joins the pairs without form-encoding them.
        assertEquals(WebService.SOAP_URL + "//Login?_strUserName=chen.li&_strPassword=Chen@2024",
                WebService.getReqestURL("Login", request));

        // A null file parameter adds no extra pair. The reply is saved under the Physics subject
        // folder.
        String path = WebService.callDownloadWebService("Login", request, context, WebService.CallMethod,
                "reply.json", null, "Physics");
        assertTrue(path.endsWith("SmartClassesStudent/Physics/reply.json"));
        // The saved file is the Login reply itself, for the account with entity 1003.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("\"EntityId\":1003"));
        // A method the service doesn't know gives null rather than a path.
        assertNull(WebService.callDownloadWebService("NoSuchMethod", request, context, WebService.CallMethod,
                "missing.json", null, "Physics"));
    }
}
