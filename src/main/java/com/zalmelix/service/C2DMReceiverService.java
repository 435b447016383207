/*
 * A push-message service that reacts to three events from its base class. On registration it
 * starts a data refresh through DataJobService. On an error it shows a toast. On an incoming
 * message it posts one notification that opens MyTeamActivity. The registration id is not passed
 * on here; DataServiceAsyncTask reads it back from C2DMessaging and sends it with its pull.
 */
package com.zalmelix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zalmelix.R;
import com.zalmelix.activity.MyTeamActivity;
import com.zalmelix.config.Config;
import com.google.android.c2dm.C2DMBaseReceiverService;

import java.io.IOException;

public class C2DMReceiverService extends C2DMBaseReceiverService {
    public C2DMReceiverService() {
        // The sender id comes from Config, the same value DataServiceAsyncTask registers with.
        super(Config.C2DM_SENDER);
    }

    @Override
    public void onRegistered(Context context, String registrationId) throws IOException {
        Log.i("app", "C2DM received registrationId: " + registrationId + "\n registering with ZalmeLix server in DataService...");

        // false requests an incremental pull rather than a pull from time 0; the new id reaches
        // the server because the refresh task reads it back in onPreExecute.
        DataJobService.start(this, false);
    }

    @Override
    public void onError(Context context, String error) {
        Log.i("app", "C2DM registrationError: " + error);
        // Only ACCOUNT_MISSING gets a readable message; every other error code is shown to the
        // user as the raw string.
        if ("ACCOUNT_MISSING".equals(error)) {
            Toast.makeText(context, "Push notification error: No Google account found", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Messaging registration error: " + error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        try {
            // When the intent has no extras, getExtras() returns null, the call throws, and the
            // catch below only prints the trace, so no notification is posted.
            String message = intent.getExtras().getString(Config.C2DM_MESSAGE_EXTRA);
            Log.i("app", "Received C2DM message '" + message + "'");
            notifyNewMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyNewMessage(String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The title and text shown come from string resources, so every message produces the same
        // notification text.
        String contentTitle = getApplicationContext().getString(R.string.new_chants);
        String contentText = getApplicationContext().getString(R.string.new_chants_click_here);
        String tickerText = contentTitle + ": " + contentText;

        long when = System.currentTimeMillis();
        Context applicationContext = getApplicationContext();
        Intent notificationIntent = new Intent(this, MyTeamActivity.class);
        // CLEAR_TOP reuses an existing MyTeamActivity from the back stack rather than adding a
        // second one on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and flags 0 for every notification, so each one reuses the same
        // PendingIntent for MyTeamActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(tickerText)
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // A fixed id of 0 makes each new message replace the previous notification instead of
        // stacking another one.
        notificationManager.notify(0, notification);
    }
}
