/*
 * Robolectric tests for the app's support code. They cover incoming data messages becoming
 * grouped, auto-cancelling notifications that open the notification page, and font-setting
 * controls. They also cover the uncaught-exception handler, removal of old log files, storage
 * figures from StatFs, and process CPU usage. Each test starts from Host.newProcess.
 */
package com.britetia.smartclassesstudent.in;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.britetia.smartclassesstudent.in.controls.ButtonControl;
import com.britetia.smartclassesstudent.in.controls.TextViewControl;
import com.britetia.smartclassesstudent.in.services.MyFirebaseMessagingService;
import com.britetia.smartclassesstudent.in.util.AppUncaughtExceptionHandler;
import com.britetia.smartclassesstudent.in.util.DeviceUtils;
import com.britetia.smartclassesstudent.in.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushFontsLoggingTest {
    private Context context;

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    private void deliver(String title, String message) {
        Intent intent = new Intent(context, MyFirebaseMessagingService.class)
                .putExtra("from", "/topics/class-9b").putExtra("title", title).putExtra("message", message);
        // Delivers a topic message's extras to the messaging service through create and
        // startCommand.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheNotificationPage() {
        deliver("Homework", "Chapter 4, questions 1 to 10");
        deliver("Timetable", "Maths moves to period 3");
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Two messages give two notifications, so each got its own id instead of replacing the
        // first.
        assertEquals(2, notifications.size());
        // The order returned by getAllNotifications isn't assumed; the notification titled
        // Homework is picked out.
        Notification homework = notifications.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Homework")
                ? notifications.get(0) : notifications.get(1);
        assertEquals("Chapter 4, questions 1 to 10", homework.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big-text style carries the full message for the expanded view.
        assertEquals("Chapter 4, questions 1 to 10", homework.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        // Auto-cancel removes the notification when it is tapped.
        assertTrue((homework.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("SmartStudent_notifications", homework.getGroup());

        // The tap's PendingIntent must open WebsiteActivity with the notification action string.
        Intent tap = shadowOf(homework.contentIntent).getSavedIntent();
        assertEquals(WebsiteActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(context.getString(R.string.action_notification), tap.getAction());
    }

    @Test
    public void fontControlsTakeTheLayoutsFontAndKeepTheDefaultOtherwise() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.btnLogin);
        TextViewControl link = login.findViewById(R.id.tvForgetPassword);
        // The Login button and the forgot-password link both load the font named in the layout.
        // The shadow reports the asset path as the family name.
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(button.getTypeface()).getFontDescription().getFamilyName());
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(link.getTypeface()).getFontDescription().getFamilyName());

        // Without a fontName attribute, the control keeps the platform's default typeface.
        assertEquals(new Button(login).getTypeface(), new ButtonControl(login, Robolectric.buildAttributeSet().build()).getTypeface());
        // A font asset that doesn't exist also leaves the default typeface rather than failing.
        assertEquals(new TextView(login).getTypeface(), new TextViewControl(login, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fontName, "Missing.ttf").build()).getTypeface());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() {
        List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // This default handler records whatever the app's handler passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            RuntimeException crash = new IllegalStateException("boom");
            new AppUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The crash is handed on exactly once, and the next assertion finds it logged as well.
            assertEquals(Arrays.asList(crash), handedOn);
            assertSame(crash, ShadowLog.getLogsForTag("Crashlytics").get(0).throwable);
        } finally {
            // Restores the runner's own handler so other tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void logFilesDatedMoreThanSevenDaysBackAreDeleted() throws Exception {
        File dir = new File(context.getCacheDir(), "Logs");
        dir.mkdirs();
        SimpleDateFormat format = new SimpleDateFormat("MMddyyyy", Locale.ENGLISH);
        List<File> files = new ArrayList<File>();
        // Files dated 0, 7, 8 and 30 days back. Those up to seven days old are kept; older ones
        // are deleted.
        for (int daysBack : new int[]{0, 7, 8, 30}) {
            File file = new File(dir, "SmartClassesStudent_" + format.format(new Date(System.currentTimeMillis()
                    - TimeUnit.DAYS.toMillis(daysBack))) + ".log");
            file.createNewFile();
            files.add(file);
        }
        // A file whose name doesn't follow the log pattern is left alone.
        File other = new File(dir, "notes.txt");
        other.createNewFile();
        Log.deleteOldLogFiles(dir);
        assertTrue(files.get(0).exists() && files.get(1).exists() && other.exists());
        assertTrue(!files.get(2).exists() && !files.get(3).exists());
    }

    @Test
    public void storageFiguresComeFromStatFs() {
        // The arguments are total, free and available blocks. The phone figures use the 250
        // available blocks, not the 300 free, so consumed is 1000 - 250 = 750 blocks.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000, 300, 250);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000, 1000, 900);
        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals(1000 * block, DeviceUtils.getTotalPhoneMemory());
        assertEquals(250 * block, DeviceUtils.getFreePhoneMemory());
        assertEquals(750 * block, DeviceUtils.getConsumedPhoneMemory());
        assertEquals(4000 * block, DeviceUtils.getTotalSdcardMemory());
        assertEquals(900 * block, DeviceUtils.getFreeSdcardMemory());
        // Likewise, external storage shows 4000 - 900 = 3100 blocks consumed.
        assertEquals(3100 * block, DeviceUtils.getConsumedSdcardMemory());
    }

    @Test
    public void processCpuUsageCountsABusyThread() throws Exception {
        AtomicBoolean spinning = new AtomicBoolean(true);
        // A thread that spins for the whole sample keeps one core busy.
        Thread busy = new Thread(() -> {
            long sum = 0;
            while (spinning.get()) {
                sum += System.nanoTime() % 7;
            }
            assertNotEquals(-1, sum);
        });
        busy.start();
        try {
            // Samples this JVM's own process over 2000 ms. One busy thread should put usage above
            // 50 percent.
            float usage = DeviceUtils.getProcessCpuUsage((int) ProcessHandle.current().pid(), 2000);
            assertTrue("usage " + usage, usage > 50);
        } finally {
            // Stops and joins the spinning thread even when the assertion fails.
            spinning.set(false);
            busy.join();
        }
    }
}
