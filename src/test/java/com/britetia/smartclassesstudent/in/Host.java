package com.britetia.smartclassesstudent.in;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of Android and its user that Robolectric leaves out: answering permission
 * dialogs, starting the activity that another one started, and waiting for background work.
 */
final class Host {
    private Host() {
    }

    /**
     * Written as the Android id by newProcess. The portal URL checks in the tests expect it.
     */
    static final String DEVICE_ID = "5a1e7c0de5a1e7c0";

    /**
     * What a new process starts with on a device that has an id: no session in memory, and
     * FileProvider's cache of folders, which hold the previous test's paths, empty.
     */
    static void newProcess() throws ReflectiveOperationException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        AppGlobal.setLoginResponse(null);
        // The field is looked up by name, so if the library renames it, this throws
        // NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Answers the activity's next permission request; returns the permissions asked, or null. */
    static String[] answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Other requests for a result that come before it are taken off the queue and lost.
        while (request != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (request == null) {
            return null;
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission asked gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granted before the result is delivered, so that a permission check in the callback
            // already sees it.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // This "who" makes the activity route the result to onRequestPermissionsResult rather than
        // onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        // Runs the work that the callback posted.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** The next activity that this one started, other than a permission request, or null. */
    static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Permission requests are taken off the queue and skipped.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Creates, starts and resumes the activity that the intent names, as Android would. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Lets the main looper run until the condition holds, for 30 s at most. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Idles once first, so work that is already posted counts before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // The sleep lets background threads move on between idles.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so the result is the state at the deadline.
        return condition.getAsBoolean();
    }

    /** The message of the dialog that shows last, or null when none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // android.R.id.message is the view holding an alert dialog's message.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
