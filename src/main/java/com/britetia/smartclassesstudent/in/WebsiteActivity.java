/*
 * Hosts the student portal in a WebView. onCreate builds a start URL from the stored login and the
 * launching intent's action. loadWebsite then configures the view, applies an optional cookie
 * given after a '|' and installs clients that track the exit and logout rules, send live-class
 * links to an external browser, turn document links into DownloadManager jobs, and answer web
 * permission, location, file-chooser and popup requests. Runtime permissions are asked in a chain
 * through EasyPermissions: location, then camera and storage, then audio. Uploads leave through
 * openChooser and return in onActivityResult, which answers whichever pending callback field
 * matches the request code.
 */
package com.britetia.smartclassesstudent.in;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.britetia.smartclassesstudent.in.manager.SharedPreferenceManager;
import com.britetia.smartclassesstudent.in.model.LoginResponse;
import com.britetia.smartclassesstudent.in.support.ProgressWheel;
import com.britetia.smartclassesstudent.in.util.Common;
import com.britetia.smartclassesstudent.in.util.Log;
import com.britetia.smartclassesstudent.in.util.PhotoScalerAndSaver;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements PermissionCallbacks so that EasyPermissions reports grants and denials to
 * onPermissionsGranted and onPermissionsDenied, once onRequestPermissionsResult has forwarded the
 * system result.
 */
public class WebsiteActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    public final static String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    private static final boolean kitkat = (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT);
    private static final int RC_CAMERA_STORAGE = 102;
    private static final int RC_LOCATION = 104;
    private static final int RC_AUDIO = 105;
    /**
     * Request code for the single-URI upload path through moUploadMessage. INPUT_FILE_REQUEST_CODE
     * + 1, that is 2, marks the array path through mFilePathCallback used by onShowFileChooser.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    public final String TAG = "WebsiteActivity";
    /**
     * Absolute paths of the temp files made for the last chooser launch. onActivityResult checks
     * their sizes to tell whether the camera or the camcorder wrote anything.
     */
    String msCurrentVideoPath;
    String msCurrentPhotoPath;

    /**
     * Lower-case extensions whose links are downloaded instead of shown. They are matched against
     * the text after the last '.' of the whole URL, so 'a.pdf?x=1' yields 'pdf?x=1' and does not
     * match.
     */
    String[] maExtensions = {"pdf", "ppt", "pptx", "doc", "docx", "xls", "xlsx", "txt", "rtf", "csv", "zip", "rar", "sitx", "7z", "gz"};
    /**
     * Geolocation prompt held while the location permission is being requested, so
     * checkLocationPermission can answer it after the grant.
     */
    String msGeolocationOrigin;
    GeolocationPermissions.Callback moGeolocationCallback;
    private WebView moWebView;
    ProgressBar moProgressBar;
    /**
     * Pending single-URI upload callback from the legacy openFileChooser. onActivityResult answers
     * it and then clears it.
     */
    private ValueCallback<Uri> moUploadMessage;
    /**
     * FileProvider content URIs of the temp photo and video files. They are passed to the capture
     * apps as EXTRA_OUTPUT.
     */
    private Uri mCameraPhotoPath;
    /**
     * Pending array upload callback from onShowFileChooser, answered and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private Uri moCapturedVideoURI;
    /**
     * Written by doHttp: the last response code, and whether it was 301, 302 or 303.
     */
    private int liResponseCode;
    private boolean redirect;
    private String LoadPdfURL = "http://docs.google.com/gview?embedded=true&url=";

    /**
     * Id of the last job queued by downloadFromURL. The map holds guessed file name to id, so a
     * later file with the same name replaces the earlier entry.
     */
    private long mlDownloadId = -1;
    private Map<String, String> map = new HashMap<String, String>();
    /**
     * True while the current page is a portal page other than study materials. confirmExit then
     * asks before leaving instead of going back. It is recomputed at every onPageStarted.
     */
    private boolean flgConfirmExit = true;

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // Opened from a notification: create the default channel on Android O and later, then
        // remove the notifications.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equalsIgnoreCase(getString(R.string.action_notification))) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = getString(R.string.default_notification_channel_id);
                    NotificationChannel mChannel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                // cancelAll removes every notification this app has posted, not only the one that
                // was tapped.
                mNotificationManager.cancelAll();
            }
        }
        // Resumes the WebView timers and scripts that onPause suspended.
        moWebView.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // Pauses the WebView before the activity itself, so page media and scripts stop while the
        // activity is hidden.
        moWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA window surface for the web content.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle loSavedInstanceState) {
        super.onCreate(loSavedInstanceState);
        setContentView(R.layout.activity_website);

        // avoid screenshot.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Keeps the keyboard hidden on entry and pans the window instead of resizing it when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Order matters: initializeComponents sets moWebView and moProgressBar, and loadWebView
        // and loadWebsite dereference both.
        initializeComponents();
        loadWebView();

        // Starts the permission chain with location. Camera and storage follow, then audio,
        // whether each step is granted or denied.
        checkLocationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int loRequestCode, @NonNull String[] loPermissions, @NonNull int[] loGrantResults) {
        super.onRequestPermissionsResult(loRequestCode, loPermissions, loGrantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied.
        // When a whole group is granted it also re-invokes the matching @AfterPermissionGranted
        // method.
        EasyPermissions.onRequestPermissionsResult(loRequestCode, loPermissions, loGrantResults, this);
    }

    /**
     * First link of the chain. If location is held, it moves on to camera and storage and answers
     * any prompt saved by onGeolocationPermissionsShowPrompt. Otherwise it asks: a grant re-runs
     * this method through the annotation, and a denial continues from onPermissionsDenied.
     */
    @AfterPermissionGranted(RC_LOCATION)
    private void checkLocationPermission() {
        String[] loPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, loPermissions)) {
            checkStorageCameraPermission();
            // A saved callback exists only if a page asked for location. The third argument true
            // makes the WebView remember the answer for that origin.
            if (moGeolocationCallback != null && msGeolocationOrigin != null) {
                moGeolocationCallback.invoke(msGeolocationOrigin, true, true);
            }
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.request_location_permission), RC_LOCATION, loPermissions);
        }
    }

    /**
     * Second link. It needs both WRITE_EXTERNAL_STORAGE and CAMERA and goes on to audio only when
     * both are held. downloadFromURL also calls it before every download.
     */
    @AfterPermissionGranted(RC_CAMERA_STORAGE)
    private void checkStorageCameraPermission() {
        String[] loPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, loPermissions)) {
            checkAudioPermission();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.request_read_write_permission), RC_CAMERA_STORAGE, loPermissions);
        }
    }

    /**
     * Last link. It asks only when an audio permission is missing, and a grant of RC_AUDIO reloads
     * the page in onPermissionsGranted.
     */
    @AfterPermissionGranted(RC_AUDIO)
    private void checkAudioPermission() {
        String[] loPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
        if (!EasyPermissions.hasPermissions(this, loPermissions)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.request_read_write_permission), RC_AUDIO, loPermissions);
        }
    }

    @Override
    public void onPermissionsGranted(int liRequestCode, List<String> list) {
        Log.i(TAG, "onPermissionsGranted");
        if (liRequestCode == RC_AUDIO) {
            //reload webview.
            if (moWebView != null) {
                moWebView.reload();
            }
        }
        // the location and camera requests go on from their @AfterPermissionGranted methods.
    }

    @Override
    public void onPermissionsDenied(int liRequestCode, List<String> list) {
        Log.i(TAG, "onPermissionsDenied");
        // A denial does not stop the chain: a location denial moves on to camera and storage, and
        // a camera/storage denial moves on to audio. Only for the remaining code, audio, does it
        // check for a permanent denial and open the app settings screen.
        if (liRequestCode == RC_LOCATION) {
            checkStorageCameraPermission();
        } else if (liRequestCode == RC_CAMERA_STORAGE) {
            checkAudioPermission();
        } else {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
                new AppSettingsDialog.Builder(this).build().show();
            }
        }
    }

    /**
     * Sets flgConfirmExit from the page URL, compared in lower case. A URL without the portal host
     * text, or one containing 'studymaterials', turns the prompt off; any other portal URL turns
     * it on. For example, host plus '/home' gives true and host plus '/StudyMaterials/1' gives
     * false.
     */
    private void checkConfirmExit(String psUrl) {
        Log.i(TAG, "checkConfirmExit");
        String lsUrl = psUrl.toLowerCase();
        Log.i(TAG, "checkConfirmExit: " + lsUrl);

        if (!lsUrl.contains("learning-portal.example")) {
            flgConfirmExit = false;
        } else if (lsUrl.contains("learning-portal.example") && lsUrl.contains("studymaterials")) {
            flgConfirmExit = false;
        } else {
            flgConfirmExit = true;
        }
        Log.i(TAG, "checkConfirmExit flgConfirmExit: " + flgConfirmExit);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        this.confirmExit();
    }

    /**
     * Back handling shared by onBackPressed and onKeyDown. On a page that needs confirmation, a
     * dialog decides. Otherwise it walks the WebView history, and only with no history left does
     * it fall back to the default back action.
     */
    public void confirmExit() {
        Log.i(TAG, "confirmExit");
        Log.i(TAG, "onBackPressed flgConfirmExit: " + flgConfirmExit);
        Log.i(TAG, "onBackPressed moWebView.canGoBack(): " + moWebView.canGoBack());
        if (flgConfirmExit) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.confirm_exit_text))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface poDlgDialog, int piWhichButton) {
                            // Finishes the activity and then runs the default back action; both
                            // end this screen.
                            finish();
                            WebsiteActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface poDlgDialog, int piWhichButton) {
                            poDlgDialog.dismiss();
                        }
                    })
                    .show();
        } else if (moWebView.canGoBack()) {
            moWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the start URL and loads it, or shows the offline panel. The default is the home URL.
     * A stored login fills the website_url template; a notification action switches to the
     * notification page, or to sign-in when not logged in; the forgot-password action switches to
     * that page.
     */
    public void loadWebView() {
        Log.i(TAG, "loadWebView");

        RelativeLayout rlErrorMessage = findViewById(R.id.rlErrorMessage);
        // Resets the screen for a new attempt: error panel hidden, spinner shown.
        // onProgressChanged hides the spinner again at 100 percent.
        rlErrorMessage.setVisibility(View.GONE);
        ProgressWheel pwWebsite = findViewById(R.id.pwWebsite);
        pwWebsite.setVisibility(View.VISIBLE);

        if (Common.isInternetAvailable(this)) {
            LoginResponse loginResponse = AppGlobal.getLoginResponse();
            Resources res = getResources();
            String lsUrl = res.getString(R.string.home_url);
            if (loginResponse != null) {
                // The format arguments must follow the order of the placeholders in the template:
                // entity id, device IMEI, authentication token.
                lsUrl = String.format(res.getString(R.string.website_url), loginResponse.getEntityId(),
                        Common.getDeviceIMEI(this), loginResponse.getAuthenticationToken());
            }

            if (getIntent().getAction() != null) {
                if (getIntent().getAction().equalsIgnoreCase(getString(R.string.action_notification))) {
                    if (loginResponse != null) {
                        lsUrl = String.format(res.getString(R.string.notification_page_url), loginResponse.getEntityId(),
                                Common.getDeviceIMEI(this), loginResponse.getAuthenticationToken());
                    } else {
                        lsUrl = res.getString(R.string.signin_url);
                    }
                } else if (getIntent().getAction().equalsIgnoreCase(getString(R.string.action_forgot_password))) {
                    lsUrl = res.getString(R.string.forgot_password_url);
                }
            }

            // the url carries the authentication token, so it is not logged.
            Log.i(TAG, "loadWebView: url prepared");
            loadWebsite(lsUrl);
        } else {
            // Without a network the spinner is replaced by the error panel and nothing is loaded.
            pwWebsite.setVisibility(View.GONE);
            rlErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the WebView and the progress bar, and enables remote debugging of web contents on
     * KitKat and later. It must run before loadWebView.
     */
    private void initializeComponents() {
        Log.i(TAG, "initializeComponents");
        // Debugging Web page on browser
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        moWebView = findViewById(R.id.webview);
        // The scrollbars are drawn over the content, so they take no layout width.
        moWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        moProgressBar = findViewById(R.id.pbWebView);
    }

    // Creating relative Bitmap from image URI
    private Bitmap getBitmap(Uri poUri) {
        Bitmap loBitmap = null;
        getContentResolver().notifyChange(poUri, null);
        try {
            loBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), poUri);
        } catch (final OutOfMemoryError poError) {
            loBitmap = BitmapFactory.decodeFile(Common.RealPath.getPathFromContentUri(this, poUri));
        } catch (IOException poIoException) {

        }
        return loBitmap;
    }

    // Creating relative Bitmap from image URI
    private Bitmap getBitmapFromUri(Uri poUri) {
        Log.i(TAG, "getBitmapFromUri");
        try {
            ParcelFileDescriptor loParcelFileDescriptor = getContentResolver().openFileDescriptor(poUri, "r");
            Bitmap loImage = BitmapFactory.decodeFileDescriptor(loParcelFileDescriptor.getFileDescriptor());
            loParcelFileDescriptor.close();
            return loImage;
        } catch (Exception poException) {
            poException.printStackTrace();
        }
        return null;
    }

    /**
     * Creates an empty temp file 'HS_<millis><random>.<ext>' in external_files_path under
     * Common.getPath and records it in msCurrentPhotoPath. It returns null for an empty extension
     * or a failed creation, leaving the path unchanged. createTempFile adds random digits, so two
     * calls in the same millisecond still get distinct files.
     */
    public File getFileFromFileProvider(String psFileExtn) {
        Log.i(TAG, "getFile called ");
        if (!TextUtils.isEmpty(psFileExtn)) {
            File loPhotoFile = null;
            File loStorageDir = new File(Common.getPath(this), "external_files_path");
            if (!loStorageDir.exists()) {
                loStorageDir.mkdirs();
            }
            try {
                String lsTimeStamp = "HS_" + System.currentTimeMillis();
                loPhotoFile = File.createTempFile(lsTimeStamp, "." + psFileExtn, loStorageDir);
                msCurrentPhotoPath = loPhotoFile.getAbsolutePath();
                return loPhotoFile;
            } catch (Exception poException) {
                Log.logException(TAG, poException);
            }
        }
        return null;
    }

    /**
     * Same steps as getFileFromFileProvider, but the path is recorded in msCurrentVideoPath.
     */
    public File getFileFromFileProviderFormCameraVideo(String psFileExtn) {
        Log.i(TAG, "getFile called ");
        if (!TextUtils.isEmpty(psFileExtn)) {
            File loPhotoFile = null;
            File loStorageDir = new File(Common.getPath(this), "external_files_path");
            if (!loStorageDir.exists()) {
                loStorageDir.mkdirs();
            }
            try {
                String lsTimeStamp = "HS_" + System.currentTimeMillis();
                loPhotoFile = File.createTempFile(lsTimeStamp, "." + psFileExtn, loStorageDir);
                msCurrentVideoPath = loPhotoFile.getAbsolutePath();
                return loPhotoFile;
            } catch (Exception poException) {
                Log.logException(TAG, poException);
            }
        }
        return null;
    }

    /**
     * Turns on JavaScript, a wide viewport with overview mode, and pinch zoom without on-screen
     * buttons on poWebView, then puts a plain WebViewClient on moWebView.
     */
    private void setUpWebViewDefaults(WebView poWebView) {
        Log.i(TAG, "setUpWebViewDefaults");
        WebSettings loSettings = poWebView.getSettings();
        // Enable Javascript
        loSettings.setJavaScriptEnabled(true);
        // Use WideViewport and Zoom out if there is no viewport defined
        loSettings.setUseWideViewPort(true);
        loSettings.setLoadWithOverviewMode(true);
        // Enable pinch to zoom without the zoom buttons
        loSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Hide the zoom controls
            loSettings.setDisplayZoomControls(false);
        }

        // Debugging Web page on browser
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        moWebView.setWebViewClient(new WebViewClient());
    }

    /**
     * Makes a jpg and an mp4 temp file and starts a chooser. Its main entry picks any openable
     * file, and its extra entries capture a photo or a video into those files. The request code
     * selects which callback onActivityResult answers. If any step throws, the exception is logged
     * and no chooser starts.
     */
    public void openChooser(int piRequestCode) {
        try {
            Log.i(TAG, "OPEN CHOOSER: " + piRequestCode);
            File loCamFile = getFileFromFileProvider("jpg");
            // getUriForFile throws unless the authority names a FileProvider whose configured
            // paths cover this directory.
            mCameraPhotoPath = FileProvider.getUriForFile(this, getPackageName() + ".provider", loCamFile);
            File loVideoFile = getFileFromFileProviderFormCameraVideo("mp4");
            moCapturedVideoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", loVideoFile);

            Intent loCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            loCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);

            Intent captureCamcorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            captureCamcorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, moCapturedVideoURI);

            Intent loContentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            loContentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            loContentSelectionIntent.setType("*/*");

            Intent[] intentArray = {loCaptureIntent, captureCamcorderIntent};

            Intent loChooserIntent = Intent.createChooser(loContentSelectionIntent, "smartClasses");
            // EXTRA_INITIAL_INTENTS adds the camera and camcorder options next to the file pickers
            // in the chooser list.
            loChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(loChooserIntent, piRequestCode);
        } catch (Exception poException) {
            Log.logException(TAG, poException);
        }
    }

    /**
     * Reduces the result to a single URI for the pending upload callback. A non-empty photo file
     * wins, then a non-empty video file, and the unused temp file is deleted. When nothing was
     * captured, both temps are deleted and the picked URI is resolved to a path and copied into a
     * fresh temp file.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "activity result:response-code" + requestCode);
        Log.i(TAG, "activity result:result-code" + requestCode + ", RESULT_OK=" + (requestCode == RESULT_OK));

        Uri loResult = null;
        if (resultCode == RESULT_OK) {
            Uri loDataUri = null;
            try {
                // A size above zero means the camera app wrote the photo; an empty temp file means
                // the user chose something else.
                if (msCurrentPhotoPath != null && new File(msCurrentPhotoPath).length() > 0) {
                    loResult = mCameraPhotoPath;
                    Common.deleteFile(msCurrentVideoPath);
                } else if (moCapturedVideoURI != null && new File(msCurrentVideoPath).exists()
                        && new File(msCurrentVideoPath).length() > 0) {
                    loResult = moCapturedVideoURI;
                    Common.deleteFile(msCurrentPhotoPath);
                } else {
                    Common.deleteFile(msCurrentVideoPath);
                    Common.deleteFile(msCurrentPhotoPath);
                    // Cleared so the rescale step below writes over loResult, unless
                    // getFileFromFileProvider at the copy step sets a new path first.
                    msCurrentPhotoPath = "";
                    loResult = null;
                }
                // When an Intent came back, its data URI, possibly null, is used here; loResult
                // still keeps any capture.
                loDataUri = data == null ? loResult : data.getData();

                String lsFilePath = null;

                Log.i(TAG, "loResult File Upload Path: " + loDataUri);
                if (loDataUri != null && !loDataUri.getPath().contains("file:///")) {
                    lsFilePath = Common.RealPath.getPathFromContentUri(WebsiteActivity.this, loDataUri);
                    loDataUri = Uri.fromFile(new File(lsFilePath));
                }

                // nothing was captured: use a local copy of the picked file.
                if (loResult == null) {
                    File loFile = getFileFromFileProvider(Common.getFileType(lsFilePath));
                    // Copying into the app's own directory means the later rescale does not alter
                    // the user's original. If no path was resolved, new File(null) throws and the
                    // catch falls back to loDataUri.
                    if (loFile != null && Common.copyFiles(new File(lsFilePath), loFile)) {
                        loResult = Uri.fromFile(loFile);
                    } else {
                        loResult = loDataUri;
                    }
                }
                Log.i(TAG, "File Upload Path: " + lsFilePath);
            } catch (Exception poException) {
                Log.logException(TAG, poException);
                // On any failure the best URI found so far is delivered.
                loResult = loDataUri;
            }
        } else {
            // On cancel, null is delivered, which tells the page that the chooser was dismissed.
            loResult = null;
        }

        if (loResult != null) {
            // Each result that decodes as an image is re-encoded by PhotoScalerAndSaver. It writes
            // into the temp or copy path when one is set, otherwise over the URI itself. Results
            // that are not images decode to null and stay as they are.
            Bitmap loBitmap = getBitmapFromUri(loResult);
            if (loBitmap != null) {
                if (!TextUtils.isEmpty(msCurrentPhotoPath)) {
                    PhotoScalerAndSaver.saveScaledPhotoToFile(WebsiteActivity.this, loBitmap, msCurrentPhotoPath);
                } else {
                    PhotoScalerAndSaver.saveScaledPhotoToFile(WebsiteActivity.this, loBitmap, loResult);
                }
            }
        }

        // Code 1 answers the single-URI callback; code 2 wraps the URI in a one-element array.
        // Each callback is nulled after use, so a later result cannot reach it again.
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (moUploadMessage != null) {
                moUploadMessage.onReceiveValue(loResult);
                moUploadMessage = null;
            }
        } else if (requestCode == INPUT_FILE_REQUEST_CODE + 1) {
            Uri[] ploResult;
            if (loResult != null) {
                ploResult = new Uri[]{loResult};
            } else {
                ploResult = null;
            }

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(ploResult);
                mFilePathCallback = null;
            }
        } else {
            Log.i(TAG, "UNKNOWN REQUEST_CODE: " + requestCode);
        }
    }

    /**
     * Resolves one redirect hop: a GET with redirects off and app version headers. On 301, 302 or
     * 303 it returns the Location header; otherwise, or without internet access, it returns psUrl
     * unchanged. It blocks on network I/O and is called from the worker thread in downloadFromURL.
     */
    public String doHttp(String psUrl) {
        Log.i(TAG, "doHttp");
        String lsUrl = psUrl;
        if (Common.hasInternetAccess()) {
            URL loUrl = null;
            HttpURLConnection loHttpURLConnection = null;
            redirect = false;
            //try with url. if url is redirected then get the final url.

            //get headers.
            try {
                loUrl = new URL(psUrl);
                Log.i(TAG, "loUrl:" + loUrl);
                loHttpURLConnection = (HttpURLConnection) loUrl.openConnection();

                loHttpURLConnection.setInstanceFollowRedirects(false);
                // setFollowRedirects is static, so it changes the default for every
                // HttpURLConnection created afterwards in the process.
                HttpURLConnection.setFollowRedirects(false);

                //set the parameter.
                loHttpURLConnection.setRequestMethod("GET");

                // For example, version name 2.3 with version code 14 sends '2.3.14'.
                loHttpURLConnection.setRequestProperty("X-HS-App-Version", Common.getVersionName(this) + "." + Common.getVersionCode(this));
                loHttpURLConnection.setRequestProperty("X-HS-App-Platform", "Android");
                loHttpURLConnection.setRequestProperty("X-HS-App-Platform-Version", "Android-" + Common.getOSVersion());
            } catch (Exception poException) {
                poException.printStackTrace();
                Log.i(TAG, "1st EXC:" + poException);
            }

            try {
                liResponseCode = loHttpURLConnection.getResponseCode();
                Log.i(TAG, "liResponseCode:" + liResponseCode);
                // Only 301, 302 and 303 count as redirects; any other code, 307 included, leaves
                // psUrl as the result.
                if (liResponseCode != HttpURLConnection.HTTP_OK && (liResponseCode == HttpURLConnection.HTTP_MOVED_TEMP || liResponseCode == HttpURLConnection.HTTP_MOVED_PERM || liResponseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                    redirect = true;
                }
            } catch (Exception poException) {
                poException.printStackTrace();
                Log.i(TAG, "2nd EXC:" + poException);
            }

            if (redirect) {
                //take the redirect target.
                lsUrl = loHttpURLConnection.getHeaderField("Location");
                loHttpURLConnection.disconnect();
                //open the url.
                try {
                    loUrl = new URL(lsUrl);
                    loHttpURLConnection = (HttpURLConnection) loUrl.openConnection();

                    loHttpURLConnection.setInstanceFollowRedirects(false);
                    HttpURLConnection.setFollowRedirects(false);
                } catch (Exception poException) {
                    poException.printStackTrace();
                    Log.i(TAG, "3rd EXC:" + poException);
                }
            } else if (loHttpURLConnection != null) {
                loHttpURLConnection.disconnect();
            }
        }
        return lsUrl;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && moWebView.canGoBack()) {
            // Back with page history goes straight to confirmExit, and the superclass is not
            // called for that press.
            confirmExit();
            return false;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Configures moWebView and loads psUrlNext, which may take the form 'url|cookie'. The host of
     * the resulting URL becomes lsLoadedHost, the reference for every isAppHost check in the
     * clients installed here.
     */
    protected void loadWebsite(String psUrlNext) {
        Log.i(TAG, "loadWebsite");
        WebSettings loWebSettings = moWebView.getSettings();

        // Settings the portal relies on: JavaScript with DOM storage, popups routed through
        // onCreateWindow, geolocation, and file and content access for uploaded files.
        loWebSettings.setBuiltInZoomControls(false);
        loWebSettings.setUseWideViewPort(true);
        loWebSettings.setAppCacheEnabled(true);
        loWebSettings.setJavaScriptEnabled(true);
        loWebSettings.setGeolocationEnabled(true);
        loWebSettings.setPluginState(WebSettings.PluginState.ON);
        loWebSettings.setSupportMultipleWindows(true);
        loWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        loWebSettings.setLightTouchEnabled(true);
        loWebSettings.setDomStorageEnabled(true);
        loWebSettings.setLoadWithOverviewMode(true);
        loWebSettings.setAllowFileAccess(true);
        loWebSettings.setAllowFileAccessFromFileURLs(true);
        loWebSettings.setAllowUniversalAccessFromFileURLs(true);
        loWebSettings.setAllowContentAccess(true);

        moProgressBar.setProgress(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(moWebView, true);
        }

        // Requests focus on every press and release so the WebView holds input focus for page
        // fields. Returning false lets the WebView handle the touch as usual.
        moWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View poView, MotionEvent poEvent) {
                switch (poEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:

                        poView.requestFocus();

                        break;

                }

                return false;

            }
        });
        String fsResponse = psUrlNext;

        //split the response url and cookie string.
        if (!TextUtils.isEmpty(fsResponse)) {
            // the url carries the authentication token, so it is not logged.
            Log.i(TAG, "fsResponse received");
            boolean flgHasCookie = fsResponse.split("\\|").length > 1;
            if (flgHasCookie) {
                Log.i(TAG, "(" + fsResponse.split("\\|")[1].contains("googtrans=;") + ") the goog: " + fsResponse.split("\\|")[1]);
            }
            //if the next url contain the cookies.
            if (fsResponse.contains("|")) {
                String lsUrl = "";
                String lsCookie = "";
                String[] loUrlCookieArray = fsResponse.split("\\|");
                lsUrl = loUrlCookieArray[0];
                if (loUrlCookieArray.length > 1) {
                    lsCookie = loUrlCookieArray[1];
                    CookieManager loCookieManager = CookieManager.getInstance();
                    CookieManager.setAcceptFileSchemeCookies(true);
                    loCookieManager.setCookie(lsUrl, lsCookie);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loCookieManager.setAcceptThirdPartyCookies(moWebView, true);
                        // flush writes the cookie store to persistent storage now instead of on
                        // the manager's own schedule.
                        loCookieManager.flush();
                    } else {
                        loCookieManager.setAcceptCookie(true);
                    }
                }
                fsResponse = lsUrl;
            } else {
                Log.i(TAG, "lsUrl: without cookie");
            }
        } else {
            // An empty URL shows an error dialog and loads ''. lsLoadedHost is then null, so
            // isAppHost matches only the home URL's host.
            if (TextUtils.isEmpty(fsResponse))
                Common.ErrorDialog(WebsiteActivity.this, "Something is wrong with the connection");
            fsResponse = "";
        }

        // Taken once per loadWebsite call; later navigation does not change it.
        final String lsLoadedHost = Uri.parse(fsResponse).getHost();

        moWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView poWebView, WebResourceRequest poWebResourceRequest) {
                Log.i(TAG, "shouldInterceptRequest");
                return super.shouldInterceptRequest(poWebView, poWebResourceRequest);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i("WEB_VIEW_TEST", "D error code:" + errorCode);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.i("WEB_VIEW_TEST", "M error code:" + error.getErrorCode());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.i("WEB_VIEW_TEST", "HttpError code:" + errorResponse.getStatusCode());
            }

            // Each navigation start recomputes the exit flag and may end the session: checkLogout
            // can finish the activity while this page is still loading.
            @Override
            public void onPageStarted(WebView poWebView, String psUrl, Bitmap poFavicon) {
                Log.i(TAG, "website:" + "onPageStarted = " + psUrl);

                //check the url to set the flgConfirmExit.
                WebsiteActivity.this.checkConfirmExit(psUrl);
                //check for the logout url.
                WebsiteActivity.this.checkLogout(psUrl);
                super.onPageStarted(poWebView, psUrl, poFavicon);
            }

            @Override
            public void onPageFinished(WebView poWebView, String psUrl) {
                super.onPageFinished(poWebView, psUrl);
                // Marks every page as running inside the app. Only pages on the loaded or home
                // host, and only with a login, also receive the authentication token as
                // window.appcontext_user_id.
                poWebView.evaluateJavascript("window.app_user = true;", null);
                if (isAppHost(psUrl, lsLoadedHost) && AppGlobal.getLoginResponse() != null) {
                    poWebView.evaluateJavascript("window.appcontext_user_id = '" + AppGlobal.getLoginResponse().getAuthenticationToken() + "';", null);
                }
            }

            // Decides each link. Live-class URLs leave the app, document URLs are downloaded, and
            // offline navigation shows the error panel. Returning false lets the WebView load
            // anything else itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView poWebView, String psUrl) {
                Log.i(TAG, "shouldOverrideUrlLoading");

                RelativeLayout rlErrorMessage = findViewById(R.id.rlErrorMessage);
                rlErrorMessage.setVisibility(View.GONE);

                Log.i(TAG, "url: " + psUrl);

                String lsLiveDomainName = AppGlobal.getLoginResponse() == null ? null : AppGlobal.getLoginResponse().getLiveClassDomainName();
                // The live-class domain comes from the login response, with the built-in default
                // when it is missing or empty. It is matched as a substring anywhere in the URL.
                lsLiveDomainName = TextUtils.isEmpty(lsLiveDomainName) ? "video-rooms.example" : lsLiveDomainName;
                // live classes are opened in Chrome.
                if (psUrl.contains(lsLiveDomainName)) {
                    boolean flgChromeStarted = false;
                    Intent loIntentWebView = new Intent(Intent.ACTION_VIEW, Uri.parse(psUrl));
                    loIntentWebView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Targets only the com.android.chrome package. If it is not installed, or
                    // starting it fails, the dialog offers its store listing instead.
                    if (Common.isPackageInstalled(WebsiteActivity.this, "com.android.chrome")) {
                        loIntentWebView.setPackage("com.android.chrome");
                        try {
                            startActivity(loIntentWebView);
                            flgChromeStarted = true;
                        } catch (ActivityNotFoundException ex) {
                            // Chrome could not be started; the dialog below is shown instead
                        }
                    }
                    if (!flgChromeStarted) {
                        new AlertDialog.Builder(WebsiteActivity.this)
                                .setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.chrome_not_installed))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface poDlgDialog, int piWhichButton) {
                                        poDlgDialog.dismiss();
                                        // Try to show google-play.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.android.chrome")));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.android.chrome")));
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface poDlgDialog, int piWhichButton) {
                                        poDlgDialog.dismiss();
                                    }
                                }).show();
                    }
                    // Returns true in every case, so the WebView never loads a live-class URL
                    // itself.
                    return true;
                }

                String lsExtension = null;
                if (psUrl.contains(".")) {
                    lsExtension = psUrl.substring(psUrl.lastIndexOf(".") + 1);
                    lsExtension = lsExtension.toLowerCase(Locale.ENGLISH);
                }
                // Counts as offline only when both checks fail; the current page stays and the
                // error panel appears over it.
                if (!Common.isInternetAvailable(WebsiteActivity.this) && !Common.hasInternetAccess()) {
                    rlErrorMessage.setVisibility(View.VISIBLE);
                    return true;
                } else {
                    if (Arrays.asList(maExtensions).contains(lsExtension)) {
                        downloadFromURL(psUrl);
                        return true;
                    }
                }
                return false;
            }
        });

        // Hands files the WebView cannot show to DownloadManager, with the page's cookies and user
        // agent so the download uses the same session. The file goes under
        // Downloads/SmartClassesStudent, named from the URL, Content-Disposition and MIME type.
        moWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String psFileUrl, String psUserAgent, String psContentDisposition, String psMimitype, long piContentLength) {
                String cookie = CookieManager.getInstance().getCookie(psFileUrl);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(psFileUrl));
                request.setMimeType(psMimitype);
                request.addRequestHeader("cookie", cookie);
                request.addRequestHeader("User-Agent", psUserAgent);
                String fileName = URLUtil.guessFileName(psFileUrl, psContentDisposition, psMimitype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SmartClassesStudent/" + fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), getString(R.string.downloading_file_toast), Toast.LENGTH_LONG).show();
            }
        });

        moWebView.setWebChromeClient(new WebChromeClient() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.i(TAG, "onPermissionRequest");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // only the app's own pages get the camera and microphone.
                    if (isAppHost(request.getOrigin().toString(), lsLoadedHost)) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            // Other origins are refused without asking the user. For app origins the callback is
            // saved so checkLocationPermission can answer it after a grant; if the permission is
            // already held it is answered at once and remembered.
            @Override
            public void onGeolocationPermissionsShowPrompt(String psOrigin, GeolocationPermissions.Callback poCallback) {
                // only the app's own pages get the location.
                if (!isAppHost(psOrigin, lsLoadedHost)) {
                    poCallback.invoke(psOrigin, false, false);
                    return;
                }
                msGeolocationOrigin = psOrigin;
                moGeolocationCallback = poCallback;
                Log.i(TAG, "onGeolocation");
                String[] loPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                if (EasyPermissions.hasPermissions(WebsiteActivity.this, loPermissions)) {
                    moGeolocationCallback.invoke(msGeolocationOrigin, true, true);
                } else {
                    // Do not have permissions, request them now
                    EasyPermissions.requestPermissions(WebsiteActivity.this, getString(R.string.request_location_permission), RC_LOCATION, loPermissions);
                }
            }

            // Legacy file chooser entry points.

            public void openFileChooser(ValueCallback<Uri> poUploadMsg) {
                // These overloads have no @Override because older WebView versions call them by
                // name. All three reach the two-argument form.
                openFileChooser(poUploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> poUploadMsg, String poAcceptType, String poCapture) {
                openFileChooser(poUploadMsg, poAcceptType);
            }

            public void openFileChooser(ValueCallback<Uri> poUploadMsg, String poAcceptType) {
                Log.i(TAG, "UPLOAD PRE_KITKAT: " + poAcceptType);
                // A callback still waiting is answered with null before it is replaced, so the
                // earlier page request is closed out.
                if (moUploadMessage != null) {
                    moUploadMessage.onReceiveValue(null);
                    moUploadMessage = null;
                }
                moUploadMessage = poUploadMsg;
                openChooser(INPUT_FILE_REQUEST_CODE);
            }

            @Override
            public boolean onShowFileChooser(WebView poWebView,
                                             ValueCallback<Uri[]> poFilePathCallback,
                                             WebChromeClient.FileChooserParams poFileChooserParams) {
                // Lollipop and later path. An earlier pending callback is answered with null and
                // the new one opens the chooser with code 2. The chooser offers every type
                // whatever poFileChooserParams asks, and returning true promises the callback will
                // be answered.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                mFilePathCallback = poFilePathCallback;
                openChooser(INPUT_FILE_REQUEST_CODE + 1);
                return true;
            }

            @Override
            public boolean onCreateWindow(final WebView poWebView, boolean pfIsDialog,
                                          boolean pfIsUserGesture, Message poResultMsg) {
                // Handles window.open and target=_blank. A link to a listed document is downloaded
                // without opening a window. Otherwise a throwaway WebView is returned as the new
                // window, and its client sends the first URL it gets into moWebView, so popups
                // open in the main view.
                Log.i(TAG, "onCreateWindow:");

                Message loUrlMessage = poWebView.getHandler().obtainMessage();
                // Fills the message data with the focused link's href and related fields; here it
                // only feeds the log lines.
                poWebView.requestFocusNodeHref(loUrlMessage);
                Log.i(TAG, "onCreateWindow:MSG: " + loUrlMessage.getData() + ", view-url: " + poWebView.getUrl());

                WebView.HitTestResult result = poWebView.getHitTestResult();

                String data = null;
                Log.i(TAG, "Data Type: " + result.getType());
                // SRC_ANCHOR_TYPE is a text link and SRC_IMAGE_ANCHOR_TYPE an image inside a link.
                // Other hit types, such as windows opened by script, go to the generic relay
                // below.
                if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    data = result.getExtra();
                    Log.i(TAG, "DATA URL: " + data);

                    if (data != null) {
                        String lsExtension = null;
                        if (data.contains(".")) {
                            lsExtension = data.substring(data.lastIndexOf(".") + 1);
                            lsExtension = lsExtension.toLowerCase(Locale.ENGLISH);
                        }
                        if (Arrays.asList(maExtensions).contains(lsExtension)) {
                            downloadFromURL(data);
                            return true;
                        }
                        // The dummy view must be attached and set on the WebViewTransport before
                        // sendToTarget, or the engine has no window to load into.
                        WebView loDummyWebView = new WebView(WebsiteActivity.this);
                        poWebView.addView(loDummyWebView);
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) poResultMsg.obj;
                        transport.setWebView(loDummyWebView);
                        poResultMsg.sendToTarget();
                        loDummyWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Redirects the popup's URL into the main view and stops the dummy
                                // from loading it.
                                moWebView.loadUrl(url);
                                Log.i(TAG, "onCreateWindow: " + url);
                                return true;
                            }
                        });
                        return true;
                    }
                }

                // No usable anchor: the same throwaway-window relay as above.
                Log.i(TAG, "MISS: " + loUrlMessage.getData());
                WebView loDummyWebView = new WebView(WebsiteActivity.this);
                poWebView.addView(loDummyWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) poResultMsg.obj;
                transport.setWebView(loDummyWebView);
                poResultMsg.sendToTarget();
                loDummyWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        moWebView.loadUrl(url);
                        Log.i(TAG, "onCreateWindow: " + url);
                        return true;
                    }
                });
                return true;
            }

            @Override
            public void onProgressChanged(WebView poWebView, int piNewProgress) {
                // Only completion is acted on: at 100 the view is shown and the spinner hidden;
                // lower values are ignored.
                if (piNewProgress == 100) {
                    poWebView.setVisibility(View.VISIBLE);
                    ProgressWheel pwWebsite = findViewById(R.id.pwWebsite);
                    pwWebsite.setVisibility(View.GONE);
                }
            }
        });
        // Loading starts after every client is installed, so the first navigation already passes
        // through them.
        moWebView.loadUrl(fsResponse);
    }

    /**
     * Checks camera and storage permission, asking if needed, but does not wait for the answer. On
     * a new thread it resolves one redirect with doHttp, guesses a file name and queues the
     * download under Downloads/SmartClassesStudent. The toast is posted back to the UI thread;
     * failures are only logged.
     */
    public void downloadFromURL(final String psUrl) {
        checkStorageCameraPermission();
        new Thread() {
            @Override
            public void run() {
                super.run();
                final String lsUrlWithoutDoc = doHttp(psUrl);
                Log.i(TAG, "Url without doc: " + lsUrlWithoutDoc);
                try {
                    // With no Content-Disposition or MIME type, the name comes from the URL path,
                    // for example '.../files/Week1.pdf' gives 'Week1.pdf'.
                    String lsFileName = URLUtil.guessFileName(lsUrlWithoutDoc, null, null);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(lsUrlWithoutDoc));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SmartClassesStudent/" + lsFileName);
                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    mlDownloadId = manager.enqueue(request);
                    // The id is stored as a string under the guessed name.
                    map.put(lsFileName, "" + mlDownloadId);
                    WebsiteActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WebsiteActivity.this, R.string.downloading_file_toast, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception poException) {
                    Log.logException(TAG, poException);
                }
            }
        }.start();
    }

    /**
     * True when the URL's host equals, ignoring case, either the host of the loaded URL or the
     * host of home_url. A null URL, or one without a host such as 'about:blank', gives false.
     * Subdomains do not match.
     */
    private boolean isAppHost(String psUrl, String psLoadedHost) {
        String lsHost = psUrl == null ? null : Uri.parse(psUrl).getHost();
        if (TextUtils.isEmpty(lsHost)) {
            return false;
        }
        return lsHost.equalsIgnoreCase(psLoadedHost)
                || lsHost.equalsIgnoreCase(Uri.parse(getString(R.string.home_url)).getHost());
    }

    /**
     * Ends the session when the URL contains, ignoring case, the logout or sign-in URL string. It
     * finishes this activity, replaces the in-memory login with an empty LoginResponse, clears the
     * stored copy and starts LoginActivity.
     */
    private void checkLogout(String psUrl) {
        Log.i(TAG, "checkLogout");
        if (psUrl.toLowerCase().contains(getString(R.string.logout_url).toLowerCase()) || psUrl.toLowerCase().contains(getString(R.string.signin_url).toLowerCase())) {
            finish();

            //clear the login response.
            AppGlobal.setLoginResponse(new LoginResponse());
            SharedPreferenceManager mSharedPreferenceManager = new SharedPreferenceManager(this);
            mSharedPreferenceManager.clearLoginResponse();

            Intent loLoginIntent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity of the task, so back cannot return
            // to the portal screen.
            loLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loLoginIntent);
        }
    }
}
