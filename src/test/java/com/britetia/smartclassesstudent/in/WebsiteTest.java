/*
 * Checks the portal screen WebsiteActivity from outside its web view, through the shadow web
 * view's clients and records. It covers which address loads for the saved session and intent
 * action, the scripts injected into finished pages, back handling, logout, live-class and document
 * links, downloads and pop-up windows. A signed-in state is made by saving a login response and
 * rerunning the application's onCreate before the activity is built. Document links are aimed at
 * SchoolWebService, which is started once for the class, and their download requests are awaited
 * through Host.waitFor.
 */
package com.britetia.smartclassesstudent.in;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.britetia.smartclassesstudent.in.manager.SharedPreferenceManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import schoolservice.SchoolWebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String TOKEN = "a1b2c3";
    private Context context;

    /**
     * Started once for the whole class; the document tests build their links from its baseUrl.
     */
    @BeforeClass
    public static void startService() throws Exception {
        SchoolWebService.start();
    }

    @Before
    public void newProcess() throws Exception {
        // Every permission the login and portal screens ask for is granted here, so no permission
        // request comes between building the activity and the checks.
        Host.newProcess();
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /** A saved accepted sign-in, restored as at the app's start. */
    private void signedIn(String liveClassDomain) {
        // liveClassDomain is spliced into the JSON as written. Callers pass a JSON literal: null,
        // or a quoted host name.
        new SharedPreferenceManager(context).saveLoginResponse("{\"IsSuccess\":true,\"EntityId\":1001,\"AuthenticationToken\":\""
                + TOKEN + "\",\"LiveClassDomainName\":" + liveClassDomain + "}");
        // The application reads the saved response only in onCreate, so it runs again here to
        // restore the session.
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static WebsiteActivity portal(String action) {
        // The action chooses which page loads. A null action gives the default page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebsiteActivity.class).setAction(action);
        return Robolectric.buildActivity(WebsiteActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Asserts there is exactly one request, then scans ids from 0 upward until a request is found,
     * because the id the manager gave out is not kept.
     */
    private static DownloadManager.Request onlyDownload() {
        assertEquals(1, downloads().getRequestCount());
        for (long id = 0; ; id++) {
            if (downloads().getRequest(id) != null) {
                return downloads().getRequest(id);
            }
        }
    }

    @Test
    public void addressFollowsSessionAndActionAndTheWheelHidesAtFullProgress() {
        // Without a session, the default action loads the portal root, and the notification action
        // loads the sign-in page.
        assertEquals("https://learning-portal.example/", shadowOf(webView(portal(null))).getLastLoadedUrl());
        assertEquals("https://learning-portal.example/account/signin",
                shadowOf(webView(portal(context.getString(R.string.action_notification)))).getLastLoadedUrl());

        signedIn("null");
        WebsiteActivity activity = portal(null);
        // With a session, the home address carries the entity id, the device id and the token as
        // query parameters.
        assertEquals("https://learning-portal.example/student/home?entityId=1001&deviceId=" + Host.DEVICE_ID
                + "&token=" + TOKEN, shadowOf(webView(activity)).getLastLoadedUrl());
        View wheel = activity.findViewById(R.id.pwWebsite);
        // At 60 the wheel stays visible, and at 100 it is hidden.
        chrome(activity).onProgressChanged(webView(activity), 60);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        chrome(activity).onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, wheel.getVisibility());
    }

    @Test
    public void notificationActionOpensTheNotificationPageAndClearsNotifications() {
        signedIn("null");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first, so that clearing it on opening the notification page can
        // be seen.
        notifications.notify(7, new NotificationCompat.Builder(context, "c").setSmallIcon(R.drawable.ic_launcher).build());
        WebsiteActivity activity = portal(context.getString(R.string.action_notification));
        assertEquals("https://learning-portal.example/student/notifications?entityId=1001&deviceId=" + Host.DEVICE_ID
                + "&token=" + TOKEN, shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void forgotPasswordLinkOpensItsPageWhichWorksWithoutASession() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvForgetPassword).performClick();
        // The forgot-password link starts another screen. That intent is launched here so its web
        // view can be checked.
        Activity activity = Host.launch(Host.nextStarted(login));
        String url = "https://learning-portal.example/account/forgot-password";
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());

        client(activity).onPageFinished(webView(activity), url);
        // A finished page is marked as running in the app, and links on the same site stay inside
        // the web view.
        assertEquals("window.app_user = true;", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://learning-portal.example/account/reset"));
    }

    @Test
    public void pageIsToldItRunsInTheAppAndAppHostsGetTheToken() {
        signedIn("null");
        WebsiteActivity activity = portal(null);
        client(activity).onPageFinished(webView(activity), "https://learning-portal.example/student/home");
        // Finished pages on the portal host get the token as appcontext_user_id. Any other host
        // gets only the app_user flag.
        assertEquals("window.appcontext_user_id = '" + TOKEN + "';", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        client(activity).onPageFinished(webView(activity), "https://elsewhere.example/");
        assertEquals("window.app_user = true;", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void offlineShowsTheErrorPanelAndLoadsNothing() {
        // With no active network, the error panel shows and no address is loaded at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebsiteActivity activity = portal(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlErrorMessage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pwWebsite).getVisibility());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void backAsksToExitOnPortalPagesAndGoesBackElsewhere() {
        WebsiteActivity activity = portal(null);
        ShadowWebView shadowWebView = shadowOf(webView(activity));
        // canGoBack is forced true, so the choice between the exit dialog and going back depends
        // only on the page address.
        shadowWebView.setCanGoBack(true);
        client(activity).onPageStarted(webView(activity), "https://learning-portal.example/student/home", null);
        activity.onBackPressed();
        // On the student home page, back asks whether to exit instead of going back. The negative
        // button keeps the activity open.
        assertEquals(context.getString(R.string.confirm_exit_text), Host.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        client(activity).onPageStarted(webView(activity), "https://learning-portal.example/StudyMaterials/7", null);
        activity.onBackPressed();
        client(activity).onPageStarted(webView(activity), "https://elsewhere.example/page", null);
        activity.onBackPressed();
        // StudyMaterials on the portal and a page on another host each go back once in the web
        // view, making two calls.
        assertEquals(2, shadowWebView.getGoBackInvocations());

        client(activity).onPageStarted(webView(activity), "https://learning-portal.example/student/home", null);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutAddressEndsTheSessionAndOpensLogin() {
        signedIn("null");
        WebsiteActivity activity = portal(null);
        // A logout address, even with a query string, ends the session as the page starts.
        client(activity).onPageStarted(webView(activity), "https://learning-portal.example/account/logout?r=1", null);
        assertTrue(activity.isFinishing());
        // The session is cleared both in memory (entity id 0) and in saved preferences (empty
        // string).
        assertEquals(0, AppGlobal.getLoginResponse().getEntityId());
        assertEquals("", new SharedPreferenceManager(context).getLoginResponse());
        Intent next = Host.nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // LoginActivity is started with CLEAR_TASK, so no earlier screen stays on the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void liveClassLinksOpenChromeOrOfferTheStore() {
        signedIn("\"live.school.example\"");
        WebsiteActivity activity = portal(null);
        String room = "https://live.school.example/room/42";
        // Links on the live-class domain are taken out of the web view. With no Chrome package
        // installed, a dialog is shown instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), room));
        assertEquals(context.getString(R.string.chrome_not_installed), Host.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button opens Chrome's store page.
        assertEquals("market://details?id=com.android.chrome", Host.nextStarted(activity).getDataString());

        PackageInfo chromePackage = new PackageInfo();
        chromePackage.packageName = "com.android.chrome";
        // Once a package named com.android.chrome is installed, the same link opens in that
        // package with the room address as data.
        shadowOf(context.getPackageManager()).installPackage(chromePackage);
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), room));
        Intent chromeIntent = Host.nextStarted(activity);
        assertEquals("com.android.chrome", chromeIntent.getPackage());
        assertEquals(room, chromeIntent.getDataString());
    }

    @Test
    public void documentLinksGoToTheDownloadManagerAfterOneRedirect() throws Exception {
        WebsiteActivity activity = portal(null);
        // The extension check ignores case here. .PDF is taken out of the web view.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), SchoolWebService.baseUrl() + "/files/Notes.PDF"));
        // The download is queued off the calling thread, so the test waits for it. The queued
        // address is the one the service redirected to.
        assertTrue(Host.waitFor(() -> downloads().getRequestCount() == 1));
        assertEquals(SchoolWebService.baseUrl() + "/download/Notes.PDF", shadowOf(onlyDownload()).getUri().toString());
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.downloading_file_toast), ShadowToast.getTextOfLatestToast());
        // An .aspx page is not a document and stays in the web view.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://learning-portal.example/student/page.aspx"));
    }

    @Test
    public void webDownloadIsQueuedWithCookieAndUserAgent() {
        WebsiteActivity activity = portal(null);
        String file = "https://learning-portal.example/files/timetable.xlsx";
        CookieManager.getInstance().setCookie(file, "ASP.NET_SessionId=s1");
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(file, "TestAgent/1.0",
                "attachment; filename=timetable.xlsx", "application/vnd.ms-excel", 10);
        assertEquals(1, downloads().getRequestCount());
        String headers = String.valueOf(shadowOf(onlyDownload()).getRequestHeaders());
        assertTrue(headers, headers.contains("ASP.NET_SessionId=s1") && headers.contains("TestAgent/1.0"));
    }

    @Test
    public void urlWithCookieSetsTheCookieAndLoadsTheUrl() {
        WebsiteActivity activity = portal(null);
        // Text after the bar is set as a cookie for the address before it, and only that address
        // is loaded.
        activity.loadWebsite("https://learning-portal.example/student/class|classroom=9B");
        assertEquals("https://learning-portal.example/student/class", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("classroom=9B", CookieManager.getInstance().getCookie("https://learning-portal.example/student/class"));
    }

    @Test
    public void popUpLinksLoadInTheMainViewAndDocumentsThereAreDownloaded() throws Exception {
        WebsiteActivity activity = portal(null);
        WebView main = webView(activity);
        // the page's view as Chromium hands it over, with its handler
        WebView page = new WebView(activity) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://learning-portal.example/news"));
        WebView.WebViewTransport transport = main.new WebViewTransport();
        // The pop-up is created and handed back through the transport. Its client loads each link
        // in the main web view instead of a new window.
        assertTrue(chrome(activity).onCreateWindow(page, false, true, Message.obtain(page.getHandler(), 0, transport)));
        WebView popUp = transport.getWebView();
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://learning-portal.example/news/1"));
        assertEquals("https://learning-portal.example/news/1", shadowOf(main).getLastLoadedUrl());

        // When the anchor points at a document, the pop-up goes to the download manager, following
        // one redirect as with direct links.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                SchoolWebService.baseUrl() + "/files/report.docx"));
        assertTrue(chrome(activity).onCreateWindow(page, false, true, Message.obtain(page.getHandler(), 0, main.new WebViewTransport())));
        assertTrue(Host.waitFor(() -> downloads().getRequestCount() == 1));
        assertEquals(SchoolWebService.baseUrl() + "/download/report.docx", shadowOf(onlyDownload()).getUri().toString());
    }
}
