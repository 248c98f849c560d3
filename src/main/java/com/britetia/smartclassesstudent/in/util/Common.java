/*
 * Groups static helpers that screens call directly: a device id with an ANDROID_ID fallback,
 * connectivity checks, form-encoded HTTP POSTs to the web service, OK-only dialogs, package and
 * version lookups, file helpers and date arithmetic. A POST reply comes back either as text or as
 * a saved file. The two HTTP helpers share the private post and copy methods. They log any
 * exception and return null, so callers test the result instead of catching. Downloads land under
 * getPath, which is the app's external files folder or its internal one.
 */
package com.britetia.smartclassesstudent.in.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.britetia.smartclassesstudent.in.AppGlobal;
import com.britetia.smartclassesstudent.in.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shared helpers: device id, network state, the web service's HTTP calls, dialogs, app and file
 * details.
 */
public class Common {
    private static final String TAG = "Common";
    /**
     * Handled by hand in LoginActivity.onRequestPermissionsResult.
     */
    public static final int RC_READ_PHONE_STATE = 999;
    /**
     * Thirty seconds. post uses it for both connecting and reading, so one call can wait about a
     * minute in all.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Uses the telephony device id when phone-state permission is granted. Without the permission,
     * an activity context also gets a permission request. That request is answered later under
     * RC_READ_PHONE_STATE, while this call returns the fallback at once.
     */
    public static String getDeviceIMEI(Context context) {
        String lsDeviceId = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                lsDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                // newer platforms give no device id to ordinary apps
                Log.logException(TAG, e);
            }
        } else if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, RC_READ_PHONE_STATE);
        }
        // Catches both a null and an empty id, whether the permission was missing or the lookup
        // threw, and substitutes ANDROID_ID.
        if (TextUtils.isEmpty(lsDeviceId)) {
            lsDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return lsDeviceId;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager loManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network rather than throwing.
        NetworkInfo loNetworkInfo = loManager == null ? null : loManager.getActiveNetworkInfo();
        // Reports only whether the active network is connected. It does not test whether any
        // server answers; hasInternetAccess does that.
        return loNetworkInfo != null && loNetworkInfo.isConnected();
    }

    /**
     * Whether the app's own service address answers at all.
     */
    public static boolean hasInternetAccess() {
        try {
            HttpURLConnection loConnection = (HttpURLConnection) new URL(WebService.SOAP_URL).openConnection();
            // The short timeouts cap the check at about ten seconds of blocking on the calling
            // thread.
            loConnection.setConnectTimeout(5000);
            loConnection.setReadTimeout(5000);
            // Any HTTP status counts as an answer, even an error page. getResponseCode gives -1
            // only when the reply is not valid HTTP.
            boolean lbAnswered = loConnection.getResponseCode() > 0;
            loConnection.disconnect();
            return lbAnswered;
        } catch (Exception e) {
            Log.logException(TAG, e);
            return false;
        }
    }

    public static String callWebservice(String sMethodName, WebService.Request oRequest, int nCallMethod) {
        // Delegates with the application context and no token, for callers that hold no Context.
        return WebService.callWebService(sMethodName, oRequest, AppGlobal.getContext(), nCallMethod, null);
    }

    /**
     * Posts the request's pairs as a form and returns the reply's body, or null on failure.
     */
    public static String doHttpPost(String sUrl, WebService.Request oRequest, Context context, int nCallMethod, String sToken) {
        try {
            // post returns null for any status other than 200, and that null passes straight
            // through.
            byte[] loReply = post(sUrl, oRequest);
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return loReply == null ? null : new String(loReply, "UTF-8");
        } catch (Exception e) {
            Log.logException(TAG, e);
            return null;
        }
    }

    /**
     * Posts like doHttpPost and saves the reply to sFileName under sFolder and the subject in the
     * app's folder; returns the file's path, or null on failure.
     */
    public static String doHttpForDownload(String sUrl, WebService.Request oRequest, Context context, int nCallMethod,
                                           String sFolder, String sFileName, String sFileParam, String sSubjectName) {
        try {
            // The file name goes out as an extra pair under sFileParam. The pair is added to the
            // caller's request object, so reusing that request sends it again.
            if (!TextUtils.isEmpty(sFileParam)) {
                oRequest.addKeyValuePair(new BasicNameValuePair(sFileParam, sFileName));
            }
            byte[] loReply = post(sUrl, oRequest);
            if (loReply == null) {
                return null;
            }
            // Builds getPath/sFolder/sSubjectName. For an empty or null subject, new File(parent,
            // "") resolves to the parent, so the file lands directly in sFolder. For example,
            // folder "Notes", subject "Physics" and file "a.pdf" give .../Notes/Physics/a.pdf.
            File loDir = new File(new File(getPath(context), sFolder), TextUtils.isEmpty(sSubjectName) ? "" : sSubjectName);
            // The result is ignored. If the folders can't be made, opening the stream below throws
            // and the method returns null.
            loDir.mkdirs();
            File loFile = new File(loDir, sFileName);
            // An existing file of the same name is overwritten. The whole reply is already held in
            // memory at this point.
            OutputStream loOut = new FileOutputStream(loFile);
            loOut.write(loReply);
            loOut.close();
            return loFile.getAbsolutePath();
        } catch (Exception e) {
            Log.logException(TAG, e);
            return null;
        }
    }

    /**
     * Returns the raw body of a 200 reply, or null for any other status. I/O and URL errors
     * propagate to the public callers, which log them.
     */
    private static byte[] post(String sUrl, WebService.Request oRequest) throws Exception {
        StringBuilder loForm = new StringBuilder();
        for (NameValuePair loPair : oRequest.getKeyValuePairs()) {
            // The separator goes before every pair but the first, so the body has no leading or
            // trailing '&'.
            if (loForm.length() > 0) {
                loForm.append('&');
            }
            // Both name and value are URL-encoded, and a null value is sent as empty. For example,
            // pairs (q, "a b") and (r, null) give q=a+b&r=.
            loForm.append(URLEncoder.encode(loPair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(loPair.getValue() == null ? "" : loPair.getValue(), "UTF-8"));
        }
        HttpURLConnection loConnection = (HttpURLConnection) new URL(sUrl).openConnection();
        loConnection.setConnectTimeout(TIMEOUT);
        loConnection.setReadTimeout(TIMEOUT);
        loConnection.setRequestMethod("POST");
        // doOutput must be true before getOutputStream is called, otherwise that call throws
        // instead of opening a request body.
        loConnection.setDoOutput(true);
        loConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream loOut = loConnection.getOutputStream();
        loOut.write(loForm.toString().getBytes("UTF-8"));
        // The body is written and closed before getResponseCode. That call sends the request and
        // waits for the status.
        loOut.close();
        // Only 200 counts as success. Any other code, including 201 or 204, yields null without
        // reading the body.
        if (loConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            loConnection.disconnect();
            return null;
        }
        ByteArrayOutputStream loBody = new ByteArrayOutputStream();
        // copy closes the input stream. The in-memory output needs no closing.
        copy(loConnection.getInputStream(), loBody);
        loConnection.disconnect();
        return loBody.toByteArray();
    }

    /**
     * Copies the stream to the end, and closes it.
     */
    private static void copy(InputStream oIn, OutputStream oOut) throws IOException {
        // Reads in 8 KB chunks until read returns -1 at the end of the stream.
        byte[] laBuffer = new byte[8192];
        for (int n; (n = oIn.read(laBuffer)) > 0; ) {
            oOut.write(laBuffer, 0, n);
        }
        // Only the input is closed here; the caller owns and closes the output.
        oIn.close();
    }

    /**
     * All three dialog helpers go through showDialog. Only the first two can also close the
     * activity after OK.
     */
    public static void showNetworkError(Activity activity, boolean flgFinish) {
        showDialog(activity, activity.getString(R.string.error_network), flgFinish);
    }

    /**
     * nMessageId is a string resource id, not literal text.
     */
    public static void showInvalidResponseError(Activity activity, int nMessageId, boolean flgFinish) {
        showDialog(activity, activity.getString(nMessageId), flgFinish);
    }

    public static void ErrorDialog(Activity activity, String sMessage) {
        showDialog(activity, sMessage, false);
    }

    /**
     * A dialog with an OK button that closes it, and the activity too when flgFinish is set.
     */
    private static void showDialog(final Activity activity, String sMessage, final boolean flgFinish) {
        // The dialog is not cancelable, so neither back nor an outside touch dismisses it. OK is
        // the only way out, which guarantees the finish step runs when flgFinish is set.
        new AlertDialog.Builder(activity)
                .setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (flgFinish) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static boolean isPackageInstalled(Context context, String sPackageName) {
        try {
            // Flags of 0 ask for basic info only. An absent package shows up as
            // NameNotFoundException, which maps to false.
            context.getPackageManager().getPackageInfo(sPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The app's own folder on external storage, falling back to its internal files folder.
     */
    public static String getPath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        File loDir = context.getExternalFilesDir(null);
        return (loDir != null ? loDir : context.getFilesDir()).getAbsolutePath();
    }

    public static boolean deleteFile(String sPath) {
        // Returns false for a null or empty path as well as for a failed delete. A directory is
        // removed only when it is empty.
        return !TextUtils.isEmpty(sPath) && new File(sPath).delete();
    }

    /**
     * The extension after the last dot of the file name, or "" when it has none.
     */
    public static String getFileType(String sPath) {
        // The name is taken first, so a dot in a folder name is ignored. "/a.b/readme" gives "",
        // "/x/notes.tar.gz" gives "gz", and "x." gives "".
        String lsName = sPath == null ? "" : new File(sPath).getName();
        int liDot = lsName.lastIndexOf('.');
        return liDot < 0 ? "" : lsName.substring(liDot + 1);
    }

    public static boolean copyFiles(File oSource, File oTarget) {
        try {
            // The target is opened first, so it is created or truncated even if opening the source
            // then fails.
            OutputStream loOut = new FileOutputStream(oTarget);
            // copy closes the source stream and the next line closes the target. Any failure, such
            // as a missing source, is logged and returns false.
            copy(new FileInputStream(oSource), loOut);
            loOut.close();
            return true;
        } catch (Exception e) {
            Log.logException(TAG, e);
            return false;
        }
    }

    /**
     * Midnight, local time, nDays days before today.
     */
    public static long getDateMillis(int nDays) {
        Calendar loCalendar = Calendar.getInstance();
        // Time fields are zeroed before stepping back, so the result is the start of a day. With
        // nDays 1 at 15:30 on the 10th, it is 00:00 on the 9th.
        loCalendar.set(Calendar.HOUR_OF_DAY, 0);
        loCalendar.set(Calendar.MINUTE, 0);
        loCalendar.set(Calendar.SECOND, 0);
        loCalendar.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_MONTH carries across months and years, so 3 days back from the 2nd
        // lands in the previous month. A negative nDays moves forward instead.
        loCalendar.add(Calendar.DAY_OF_MONTH, -nDays);
        return loCalendar.getTimeInMillis();
    }

    /**
     * The date parsed with the given format, in millis; 0 when it does not parse.
     */
    public static long getConvertedDateInMillis(String sDate, String sFormat) {
        try {
            // Locale.ENGLISH makes month and day names parse the same whatever the device
            // language. A null date or format, or text that doesn't match, ends in the catch.
            // parse also accepts trailing characters after a match.
            return new SimpleDateFormat(sFormat, Locale.ENGLISH).parse(sDate).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static class RealPath {
        /**
         * The file's path for a file URI, or the media store's DATA column for a content URI;
         * null when neither gives one.
         */
        public static String getPathFromContentUri(Context context, Uri oUri) {
            // A file URI already holds the path. A URI with no scheme fails this test and goes to
            // the query.
            if ("file".equalsIgnoreCase(oUri.getScheme())) {
                return oUri.getPath();
            }
            Cursor loCursor = null;
            try {
                loCursor = context.getContentResolver().query(oUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                // Only the first row is read. A null cursor or an empty result falls through to
                // null.
                if (loCursor != null && loCursor.moveToFirst()) {
                    // The index is negative when the provider has no DATA column, which also
                    // yields null.
                    int liColumn = loCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    return liColumn < 0 ? null : loCursor.getString(liColumn);
                }
            } catch (Exception e) {
                Log.logException(TAG, e);
            } finally {
                // finally closes the cursor on every path, including the return inside the try.
                if (loCursor != null) {
                    loCursor.close();
                }
            }
            return null;
        }
    }
}
