/*
 * Turns a started Intent into a status-bar notification whose tap opens the application's launcher
 * activity. A push intent carries a JSON envelop whose id, message, url and extra are unpacked
 * into the launch intent. Any other action is treated as local: its message is shown, and its raw
 * envelop is passed on unchanged. Each start ends with stopSelf for its own start ID, even when
 * building the notification fails.
 */
package com.lanvanex.konect.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Shows push and local notifications; tapping one launches the application with what processIntent reads.
 */
public class KonectNotificationsService extends Service {
    static final String PUSH_ACTION = "com.lanvanex.konect.sdk.PUSH_NOTIFICATION";
    static final String LOCAL_ACTION = "com.lanvanex.konect.sdk.LOCAL_NOTIFICATION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent.getAction();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            launch.setPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra("action", action);
            String message;
            int notificationId;
            if (PUSH_ACTION.equals(action)) {
                JSONObject envelop = new JSONObject(intent.getStringExtra("envelop"));
                message = envelop.getString("message");
                String id = envelop.getString("id");
                // Equal ids give equal notification IDs and request codes, so a repeated push with
                // the same id replaces the shown notification and updates its PendingIntent
                // instead of adding a second one.
                notificationId = id.hashCode();
                launch.putExtra("id", id);
                launch.putExtra("message", message);
                launch.putExtra("url", envelop.optString("url", null));
                if (envelop.has("extra"))
                    launch.putExtra("extra", envelop.getJSONObject("extra").toString());
            } else {
                message = intent.getStringExtra("message");
                // For local notifications the action string supplies the ID, so each distinct
                // action gets its own notification slot.
                notificationId = action.hashCode();
                launch.putExtra("envelop", intent.getStringExtra("envelop"));
            }
            PendingIntent content = PendingIntent.getActivity(this, notificationId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentText(message)
                    .setContentIntent(content)
                    .build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
        // Placed after the catch so that a malformed envelop still lets this start be stopped.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
