/*
 * Receives Firebase Cloud Messaging events for the student app. An incoming message with a data
 * map becomes a system notification whose title and text come from its title and message keys, and
 * tapping it opens WebsiteActivity. When Firebase issues a new registration token, the token is
 * sent to the server through UserSessionManager. This happens only if the stored login reply shows
 * a successful login with a positive entity id.
 */
package com.britetia.smartclassesstudent.in.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.britetia.smartclassesstudent.in.AppGlobal;
import com.britetia.smartclassesstudent.in.R;
import com.britetia.smartclassesstudent.in.WebsiteActivity;
import com.britetia.smartclassesstudent.in.manager.UserSessionManager;
import com.britetia.smartclassesstudent.in.model.LoginResponse;
import com.britetia.smartclassesstudent.in.model.UpdateTokenResponse;
import com.britetia.smartclassesstudent.in.util.Common;
import com.britetia.smartclassesstudent.in.util.NotificationID;
import com.britetia.smartclassesstudent.in.util.WebService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = "MyFirebaseMsgService";
  /**
   * Shared group key that lets the system bundle this app's notifications together.
   */
  private static final String GROUP_KEY_NOTIFICATIONS = "SmartStudent_notifications";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // scheduleJob only writes a log line; no work is queued.
            scheduleJob();

        }

        // Show a notification built from the data payload.
        if (remoteMessage.getData() != null) {
            // Runs for any non-null data map, including an empty one, in which case the title and
            // text are null.
            sendNotification(remoteMessage);
        }
    }

  @Override
  public void onNewToken(String s) {
    Log.d(TAG, "onNewToken received");
    // Send the FCM registration token to the app server.
    sendRegistrationToServer(s);
    // The web call in sendRegistrationToServer completes before the parent method runs.
    super.onNewToken(s);
  }

    private void sendRegistrationToServer(String token) {
        // Stays 0 when no login reply is available, and then no upload happens.
        int liStudentEntityId = 0;

        WebService loWebService = new WebService();
        WebService.Request loRequest = loWebService.new Request();

        LoginResponse loLoginResponse = AppGlobal.getLoginResponse();

        // Without a stored login there is no entity id to link the token to, so a token that
        // arrives before login is not sent from here.
        if (loLoginResponse != null) {

            liStudentEntityId = loLoginResponse.getEntityId();

            boolean lbSuccess = loLoginResponse.isSuccess();

            // Both checks skip a failed login, which parses with Success false and EntityId 0 when
            // those keys are absent.
            if (lbSuccess && liStudentEntityId > 0) {
                loRequest.KeyValuePairs.add(new BasicNameValuePair("_intEntityId", String.valueOf(liStudentEntityId)));
                loRequest.KeyValuePairs.add(new BasicNameValuePair("_strDeviceID", Common.getDeviceIMEI(MyFirebaseMessagingService.this)));
                // device type: android
                loRequest.KeyValuePairs.add(new BasicNameValuePair("_intDeviceType", String.valueOf(1)));
                // app type: students
                loRequest.KeyValuePairs.add(new BasicNameValuePair("_intAppType", String.valueOf(1)));
                loRequest.KeyValuePairs.add(new BasicNameValuePair("_strNotificationToken", token));

                UserSessionManager loUserSessionManager = new UserSessionManager();

                // The reply is only logged, so a failed update is not retried here.
                UpdateTokenResponse loUpdateTokenResponse = loUserSessionManager.updateNotificationToken(this, loRequest);
                Log.d(TAG, "loUpdateTokenResponse.isSuccess: " +loUpdateTokenResponse.isSuccess());
                Log.d(TAG, "loUpdateTokenResponse.getMessage: " +loUpdateTokenResponse.getMessage());
                Log.d(TAG, "Notification stored on the server.");

            }
        }
    }


    private void scheduleJob() {
        Log.d(TAG, "scheduleJob is done.");
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Map<String, String> remoteData = remoteMessage.getData();
        Log.d(TAG, "Notification Title: " + remoteData.get("title"));
        Log.d(TAG, "Notification Body: " + remoteData.get("message"));

        Intent intent = new Intent(this, WebsiteActivity.class);
        // If WebsiteActivity is already in the task, the activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The action string from resources marks the intent as coming from a notification.
        intent.setAction(getString(R.string.action_notification));

        // Request code 0 means all notifications share one pending intent, which works for each tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                0);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibrate pattern waits 1000 ms and then vibrates for 1000 ms. Before Android O the
        // builder's sound and vibration apply; from O on, the channel's settings decide them.
        NotificationCompat.Builder notificationBuilder =
           new NotificationCompat.Builder(this, channelId)
              .setSmallIcon(R.drawable.ic_launcher)
              .setContentTitle(remoteData.get("title"))
              .setContentText(remoteData.get("message"))
              .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteData.get("message")))
              .setVibrate(new long[]{1000, 1000})
              .setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setContentIntent(pendingIntent)
              .setGroup(GROUP_KEY_NOTIFICATIONS);

        NotificationManager notificationManager =
           (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists makes no second channel, so doing
            // this on each message keeps one channel.
            NotificationChannel channel = new NotificationChannel(channelId,
               "Channel human readable title",
               NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

       // notify replaces a shown notification that has the same id, so the id from NotificationID
       // decides whether messages stack or overwrite each other.
       int notificationID = NotificationID.getID();
       Log.d(TAG, "Notification Id: " + notificationID);
       notificationManager.notify(notificationID, notificationBuilder.build());
    }
}
