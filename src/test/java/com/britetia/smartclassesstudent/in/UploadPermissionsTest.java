/*
 * Drives the portal's file upload and the permission requests of the login and portal screens, all
 * under Robolectric. Each upload test grants every permission first, opens the WebChromeClient's
 * file chooser with a callback that appends to received, then answers the chooser's activity
 * result and checks what the page got. Photos are real JPEGs written with an EXIF orientation, so
 * scaling and turning can be checked from the decoded size. The permission tests answer each
 * pending request through Host.answerPermissions, whose return value is the group that was asked
 * for, and so they check the order in which the groups are asked.
 */
package com.britetia.smartclassesstudent.in;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.britetia.smartclassesstudent.in.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding and encoding
public class UploadPermissionsTest {
    /**
     * Each array is one request group, in the order the tests expect the screens to ask for it.
     */
    private static final String[] CAMERA_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};

    /**
     * One entry per chooser answer, in order. A cancelled chooser adds null rather than an empty
     * array.
     */
    private final List<Uri[]> received = new ArrayList<Uri[]>();

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /**
     * Grants each group on the application, so the screens find these permissions already held and
     * do not ask for them.
     */
    private static void grant(String[]... permissions) {
        for (String[] group : permissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(group);
        }
    }

    private static WebChromeClient chrome(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebChromeClient();
    }

    /** A portal whose permission chain is answered already, with a file chooser open. */
    private WebsiteActivity chooserOpen() {
        // Holding location, camera, storage and audio from the start means no permission request
        // comes before the chooser's own activity.
        grant(LOCATION, CAMERA_STORAGE, AUDIO);
        WebsiteActivity activity = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
        chrome(activity).onShowFileChooser(null, received::add, null);
        return activity;
    }

    private static File captured(Activity activity, String extension) {
        // The camera targets are created in this folder as soon as the chooser opens, before any
        // result, so their files can be found and filled in beforehand.
        for (File file : new File(Common.getPath(activity), "external_files_path").listFiles()) {
            if (file.getName().endsWith(extension)) {
                return file;
            }
        }
        // Reached only when no file in the folder ends with the extension.
        throw new AssertionError("no ." + extension + " file");
    }

    /**
     * Writes a blank bitmap as a JPEG at quality 90, then stores the orientation tag, so the code
     * under test has to read EXIF to know which way is up.
     */
    private static void writePhoto(File file, int width, int height, int exifOrientation) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
    }

    /**
     * With inJustDecodeBounds set, only the header is read: the width and height come back without
     * decoding the pixels.
     */
    private static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void cameraPhotoIsScaledTurnedAndGivenToThePage() throws Exception {
        WebsiteActivity activity = chooserOpen();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's initial intents hold the photo camera at index 0 and the video camera at
        // index 1.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photoUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the prefix up to the last slash is compared, because the file name itself is
        // generated.
        assertEquals("content://com.britetia.smartclassesstudent.in.provider/external_files_path/", photoUri.toString()
                .substring(0, photoUri.toString().lastIndexOf('/') + 1));

        File photo = captured(activity, "jpg");
        File video = captured(activity, "mp4");
        writePhoto(photo, 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
        // A null data intent with RESULT_OK means a camera shot was taken rather than a file
        // picked.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        assertArrayEquals(new Uri[]{photoUri}, received.get(0));
        // The 1600×1200 photo tagged ROTATE_90 is turned to 1200×1600, then scaled by 1000/1600 =
        // 0.625, giving 750×1000. The file is rewritten in place.
        assertArrayEquals(new int[]{750, 1000}, size(photo));
        // The video target that the camera did not fill is deleted.
        assertTrue(!video.exists());
    }

    @Test
    public void capturedVideoIsGivenToThePageAndCancelGivesNull() throws Exception {
        WebsiteActivity activity = chooserOpen();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camcorder = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        // A few bytes make the video file non-empty, while the photo file stays empty. That is how
        // the capture which actually happened is told apart.
        Files.write(captured(activity, "mp4").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File photo = captured(activity, "jpg");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The page receives the camcorder's own output Uri, and the empty photo file is deleted.
        assertArrayEquals(new Uri[]{camcorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, received.get(0));
        assertTrue(!photo.exists());

        chrome(activity).onShowFileChooser(null, received::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A second chooser answered with RESULT_CANCELED hands the page null.
        assertNull(received.get(1));
    }

    @Test
    public void pickedFileIsCopiedLocallyAndAPickedPhotoScaledInPlace() throws Exception {
        WebsiteActivity activity = chooserOpen();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "homework.txt");
        Files.write(picked.toPath(), "my answers".getBytes("UTF-8"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // A picked file with an extension is copied into the app's external_files_path folder, and
        // the page gets a Uri whose path is the copy.
        File copy = new File(received.get(0)[0].getPath());
        assertEquals(new File(Common.getPath(activity), "external_files_path"), copy.getParentFile());
        assertEquals("my answers", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // with no extension there is no local copy: the photo is scaled where it lies, through its Uri
        File scan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan");
        writePhoto(scan, 1200, 2400, ExifInterface.ORIENTATION_NORMAL);
        chrome(activity).onShowFileChooser(null, received::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(scan)));
        assertArrayEquals(new Uri[]{Uri.fromFile(scan)}, received.get(1));
        // 1200×2400 scaled by 1000/2400 gives 500×1000. The page gets the original Uri unchanged.
        assertArrayEquals(new int[]{500, 1000}, size(scan));
    }

    @Test
    public void olderFileChooserGetsASingleUri() throws Exception {
        grant(LOCATION, CAMERA_STORAGE, AUDIO);
        WebsiteActivity activity = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
        List<Uri> single = new ArrayList<Uri>();
        WebChromeClient chrome = chrome(activity);
        // The three-argument openFileChooser is looked up on the client's class by reflection and
        // called with a Uri callback that takes a single value.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class)
                .invoke(chrome, (ValueCallback<Uri>) single::add, "image/*", "camera");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebsiteActivity.INPUT_FILE_REQUEST_CODE, chooser.requestCode);
        writePhoto(captured(activity, "jpg"), 300, 200, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // Even on this path the photo is handed over as a content Uri, not as a file path.
        assertEquals("content", single.get(0).getScheme());
    }

    @Test
    public void loginAsksCameraAndStorageThenPhoneStateAndAPermanentDenialOpensSettings() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity asks for camera and storage first. Only once that answer is given does it
        // ask for phone state.
        assertArrayEquals(CAMERA_STORAGE, Host.answerPermissions(login, false));
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], true);
        assertArrayEquals(PHONE, Host.answerPermissions(login, false));
        // While a rationale can still be shown, a denial starts no other activity.
        assertNull(Host.nextStarted(login));

        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], false);
        // A new LoginActivity is built after the rationale flag is cleared, so this denial counts
        // as permanent and the app-settings holder activity is started.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertArrayEquals(CAMERA_STORAGE, Host.answerPermissions(login, true));
        assertArrayEquals(PHONE, Host.answerPermissions(login, false));
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), Host.nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void deviceIdWithoutPhoneStateAsksWithCode999AndTheAnswerReadsIt() {
        grant(CAMERA_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Denies the phone-state request that login raises on its own, so the permission is still
        // missing when the device id is read.
        Host.answerPermissions(login, false);
        shadowOf((android.telephony.TelephonyManager) login.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        // Reading the device id without phone state raises its own request with
        // Common.RC_READ_PHONE_STATE. Answering it returns PHONE.
        Common.getDeviceIMEI(login);
        assertEquals(Common.RC_READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestCode);
        assertArrayEquals(PHONE, Host.answerPermissions(login, true));
    }

    @Test
    public void portalAsksLocationThenCameraAndStorageThenAudioWhoseGrantReloads() {
        WebsiteActivity activity = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
        // The portal asks for location, then camera and storage, then audio. Each request follows
        // only after the one before it is answered.
        assertArrayEquals(LOCATION, Host.answerPermissions(activity, false));
        assertArrayEquals(CAMERA_STORAGE, Host.answerPermissions(activity, true));
        assertArrayEquals(AUDIO, Host.answerPermissions(activity, true));
        WebView webView = activity.findViewById(R.id.webview);
        // Granting audio reloads the page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AUDIO);
        activity = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
        // Camera and storage are still granted from the first half of the test, so after location
        // the next request is audio. Denying it opens the app-settings holder activity.
        assertArrayEquals(LOCATION, Host.answerPermissions(activity, true));
        assertArrayEquals(AUDIO, Host.answerPermissions(activity, false));
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), Host.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void pageGeolocationAndMediaAreAnsweredForThePortalOnlyOnceLocationIsHeld() {
        grant(CAMERA_STORAGE, AUDIO);
        WebsiteActivity activity = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
        List<String> allowed = new ArrayList<String>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(origin + " " + allow);
        chrome(activity).onGeolocationPermissionsShowPrompt("https://learning-portal.example", callback);
        // The prompt gets no answer while location is still ungranted. The callback fires only
        // once the pending location request is granted.
        assertTrue(allowed.isEmpty());
        Host.answerPermissions(activity, true);
        assertEquals(Arrays.asList("https://learning-portal.example true"), allowed);
        chrome(activity).onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        // Any origin other than the portal is refused location.
        assertEquals("https://maps.example false", allowed.get(1));

        for (final String origin : new String[]{"https://learning-portal.example/", "https://video-rooms.example/"}) {
            chrome(activity).onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
                public void grant(String[] resources) { allowed.add(origin + " " + resources.length); }
                public void deny() { allowed.add(origin + " denied"); }
            });
        }
        // The first two entries are the geolocation answers. The portal origin is granted both
        // requested resources, and the other origin is denied.
        assertEquals(Arrays.asList("https://learning-portal.example/ 2", "https://video-rooms.example/ denied"), allowed.subList(2, 4));
    }
}
