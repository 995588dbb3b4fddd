/*
 * Static entry point for the notifications SDK, covering app launch handling, push forwarding,
 * device registration, local alarms and tags. initialize registers the app callback, starts
 * SdkManager and listens for configuration changes. processIntent then waits 100 ms and handles
 * the stored launch intent only if no configuration change arrived in between. Push messages from
 * the configured sender are forwarded to KonectNotificationsService, and registration ids are kept
 * in PreferenceStore. Local notifications are one-shot alarms keyed by label, and their JSON
 * records are stored so cancelling can report them.
 */
package com.lanvanex.konect.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public interface providing the main SDK functionality.
 */

public class KonectNotificationsAPI {
    /**
     * The launch intent that has been processed.
     */
    private static Intent launchIntent = null;
    /**
     * Set by the receiver, cleared by processIntent and read by the delayed runnable that decides
     * whether the launch intent is handled.
     */
    static boolean configurationChanged = false;
    /**
     * Kept so that a repeated initialize can unregister the previous receiver before registering a
     * new one.
     */
    static BroadcastReceiver receiver = null;

    /**
     * Initializes the Konect Notifications subsystem.
     *
     * @param context to the current application.
     * @param callback receives the notifications the application was launched by.
     */
    public static void initialize(Context context, IKonectNotificationsCallback callback) {
        try {
            // handleLaunchIntent later fetches this handler from CallbackRegistry, so push
            // launches need initialize to have run first.
            final CallbackHandler asyncCallback = new CallbackAdapter(callback);
            CallbackRegistry.register(asyncCallback);
            SdkManager.getInstance().init(context);

            // Unregisters through the application context because registration below also uses it,
            // and the two contexts must match.
            if (receiver != null)
                context.getApplicationContext().unregisterReceiver(receiver);
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
                        configurationChanged = true;
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            context.getApplicationContext().registerReceiver(receiver, filter);
        } catch(Throwable t) {
            // Any failure here, including receiver registration, is reported instead of thrown, so
            // app startup continues.
            ErrorReporter.report(t);
        }
    }

    /**
     * The stored intent is consumed and cleared by handleLaunchIntent.
     */
    protected static void setLaunchIntent(Intent intent) {
        launchIntent = intent;
    }

    //--------------------
    // Push notifications
    //--------------------

    /**
     * Handles the stored launch intent shortly afterwards, unless the configuration
     * changes in the meantime.
     *
     * @param intent the Intent the application was started with.
     */
    public static void processIntent(Intent intent) {

        // While the SDK is disabled, nothing is stored and no launch event is sent.
        if (SdkManager.enabled.get()) {
            setLaunchIntent(intent);
            // Reset so that only a change after this call cancels handling. For example, a
            // rotation 50 ms later sets the flag and the runnable skips, leaving the intent stored
            // until the next processIntent replaces it.
            configurationChanged = false;
            // A Handler created without arguments binds to the calling thread's Looper, so this
            // must be called on a thread that has one, such as the main thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!configurationChanged)
                        handleLaunchIntent();
                }
            }, 100);
        }
    }

    private static void handleLaunchIntent() {
        try {
            boolean launchByPushNotification = false;
            boolean launchByLocalNotification = false;
            // A missing intent becomes an empty one, whose null action leads to a plain app_launch
            // event. The field is cleared so each stored intent is handled at most once.
            Intent launchIntent = KonectNotificationsAPI.launchIntent != null ? KonectNotificationsAPI.launchIntent : new Intent();
            KonectNotificationsAPI.launchIntent = null;

            String action = launchIntent.getStringExtra("action");
            String launchUrl = null;

            // Push notification
            if (action != null && action.equals(KonectNotificationsService.PUSH_ACTION)) {
                launchByPushNotification = true;
                CallbackHandler callback = CallbackRegistry.get();
                launchUrl = launchIntent.getStringExtra("url");
                String id = launchIntent.getStringExtra("id");
                String message = launchIntent.getStringExtra("message");
                JSONObject extra = null;

                JSONObject param = new JSONObject();
                // If the extra is malformed JSON, the exception is swallowed: param still holds
                // the id because it was put first, and the callback receives a null extra.
                try {
                    param.put("id", id);
                    if (launchIntent.hasExtra("extra")) {
                        extra = new JSONObject(launchIntent.getStringExtra("extra"));
                    }
                } catch (JSONException e) {
                    // don't throw any exception, just ignore it
                }
                sendEvent("app_launch.by_schedule_push_notification", param);
                callback.onNotification(id, message, extra);
            } else if(action != null && action.startsWith(KonectNotificationsService.LOCAL_ACTION)) {
                launchByLocalNotification = true;
                // A missing or malformed envelope throws into the outer catch, so no event is sent
                // and tags are not flushed.
                JSONObject envelop = new JSONObject(launchIntent.getStringExtra("envelop"));
                sendEvent("app_launch.by_schedule_local_notification", envelop);
            }

            // Each handled intent therefore produces exactly one launch event.
            if(!launchByPushNotification && !launchByLocalNotification)
                sendEvent("app_launch", null);

            // launchUrl stays null unless the launch came from a push notification, and the task
            // is scheduled either way.
            scheduleUrlLaunch(launchUrl, null);

            TagController tagController = TagController.getInstance();
            // Runs after the launch events have been queued.
            tagController.flush();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    private static void sendEvent(String name, JSONObject param) {
        SdkManager.getInstance().trackEvent(name, param);
    }

    /**
     * Schedules an URL launch task on the SDK executor.
     *
     * @param url The URL to launch.
     * @param handler A task passed along with the URL. May be null.
     */
    static void scheduleUrlLaunch(String url, Runnable handler) {
        UrlLaunchTask command = new UrlLaunchTask(url, handler);
        SdkManager.getInstance().getExecutor().execute(command, null, 1);
    }

    /**
     * Forwards messages sent by the SDK's sender to the notifications service.
     *
     * @param intent the Intent with the Google Cloud Messaging message for an Android application.
     * @return always false
     */
    public static boolean processNotifications(Context context, Intent intent) {

        if (!SdkManager.enabled.get())
            return false;

        try {
            String fromId = intent.getStringExtra("from");
            // Comparing the constant against the extra keeps a null "from" value false, so
            // messages from other senders are left alone.
            boolean isSdkNotification = getSenderId().equals(fromId);
            if (isSdkNotification) {
                context = context.getApplicationContext();
                Intent msgIntent = new Intent(context, KonectNotificationsService.class);
                msgIntent.setAction(KonectNotificationsService.PUSH_ACTION);
                // The push payload arrives under "message" and is passed on to the service as
                // "envelop".
                msgIntent.putExtra("envelop", intent.getStringExtra("message"));
                context.startService(msgIntent);
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }

        // Returns false whether or not the message was forwarded, so callers cannot use the result
        // to tell.
        return false;
    }

    /**
     * @param context the context of the current application.
     * @param registrationId the part of Google Services Cloud To Device Messaging service.
     *
     */
    public static void onRegistered(Context context, String registrationId) {

        if (!SdkManager.enabled.get())
            return;

        try
        {
            PreferenceStore ps = new PreferenceStore(context);
            // A repeated id returns early, so a RegistrationTask runs only when the id changes.
            if (registrationId.equals(ps.getRegistrationId()))
                return;
            // The id is stored before the task is queued, so a later call with the same id returns
            // early regardless of how that task ends.
            ps.setRegistrationId(registrationId);
            RegistrationTask command = new RegistrationTask(registrationId, true);
            SdkManager.getInstance().getExecutor().execute(command, null, 1);
        }
        catch (Throwable t)
        {
            ErrorReporter.report(t);
        }

    }

    /**
     * @param context the context of the current application.
     * @param deviceRegistrationID the GCM ID to unregister.
     */
    public static void onUnregistered(Context context, String deviceRegistrationID) {

        if (!SdkManager.enabled.get())
            return;

        try {
            PreferenceStore ps = new PreferenceStore(context);
            // Clearing the stored id makes the next onRegistered queue a registration for any id.
            ps.setRegistrationId(null);
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    /**
     * @return the Sender ID for GCM (Google Cloud Messaging) Messages.
     */
    public static String getSenderId() {
        // processNotifications compares this value with each message's "from" extra.
        return "YOUR_GCM_SENDER_ID";
    }

    /**
     * Setup/register the device.
     */
    public static void setupNotifications() {
        if (!SdkManager.enabled.get())
            return;

        try {
            SdkManager.getInstance().setup();

        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    } // setupNotifications()

    /**
     * Enable or disable this SDK.
     */
    public static void setNotificationsEnabled(boolean enabled) {
        try {
            SdkManager.getInstance().setEnabled(enabled);
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    } // setNotificationsEnabled()

    /**
     * @return true it this SDK is currently enabled.
     */
    public static boolean isNotificationsEnabled() {
        try {
            // Errors are reported and then fall through to false, so a failure reads as disabled.
            return SdkManager.getInstance().isEnabled();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
        return false;
    } // isNotificationsEnabled()

    /**
     * Unlike the push methods, this does not check the enabled flag, but it needs SdkManager to
     * already hold a context.
     */
    public static void scheduleLocalNotification(String message, Date scheduledAt, String label) {

        Context context = SdkManager.getInstance().getContext().getApplicationContext();
        AlarmManager alarmManager =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JSONObject record = new JSONObject();
        try {
            record.put("label", label);
            // Stored in seconds, so 90,500 ms becomes 90.
            record.put("scheduled_at", scheduledAt.getTime() / 1000);
            record.put("schedule_id", UUID.randomUUID().toString());
            // Cancels any earlier alarm with the same label first, so the replacement is the only
            // one pending and a cancel event is sent for the old record.
            cancelLocalNotification(label);

            // The event uses a copy, so "action" is never stored in the record, and "message" is
            // added only after the event is sent.
            JSONObject extra = new JSONObject(record.toString());
            extra.put("action", "schedule");
            sendEvent("local_notification", extra);
            record.put("message", message);

        } catch (JSONException e) {
            // On a JSON failure the alarm is still set, with whatever the record holds so far.
            e.printStackTrace();
        }

        Intent msgIntent = new Intent(context, KonectLocalNotificationsReceiver.class);
        // PendingIntent matching compares action and request code, not extras, so the label in the
        // action keeps each label's alarm separate.
        msgIntent.setAction(KonectNotificationsService.LOCAL_ACTION + "_" + label);
        msgIntent.putExtra("message", message);
        String envelop = record.toString();
        msgIntent.putExtra("envelop", envelop);

        // FLAG_CANCEL_CURRENT replaces an existing PendingIntent for the same label and request
        // code 1.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1,msgIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
        alarmManager.set( AlarmManager.RTC_WAKEUP, scheduledAt.getTime() , sender);

        PreferenceStore ps = new PreferenceStore(context);
        // Saved under the label so that cancelLocalNotification can report the cancelled record.
        ps.setRecord(label, envelop);
    }

    /**
     * Cancels only the PendingIntent matching the full action and request code 1. FLAG_NO_CREATE
     * returns null when none exists, which makes the call a no-op.
     */
    static void cancelAlarm(String action) {
        Context context = SdkManager.getInstance().getContext().getApplicationContext();
        Intent msgIntent = new Intent(context, KonectLocalNotificationsReceiver.class);
        msgIntent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent,PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null)
            pendingIntent.cancel();
    }

    public static boolean cancelLocalNotification(String label) {
        Context context = SdkManager.getInstance().getContext().getApplicationContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent msgIntent = new Intent(context, KonectLocalNotificationsReceiver.class);
        msgIntent.setAction(KonectNotificationsService.LOCAL_ACTION + "_" + label);
        // The lookup must use the same action form and request code 1 as
        // scheduleLocalNotification, or nothing is found.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent,PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            // Cancelling both the PendingIntent and the alarm stops delivery and frees the intent.
            pendingIntent.cancel();
            am.cancel(pendingIntent);

            try {
                PreferenceStore ps = new PreferenceStore(context);

                String lastRecord = ps.getRecord(label);
                // Returns true only when an alarm existed and a stored record was found and
                // parsed. The alarm is cancelled even when this returns false.
                if(lastRecord != null) {
                    JSONObject extra = new JSONObject(lastRecord);
                    extra.put("action", "cancel");
                    sendEvent("local_notification", extra);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return false;
    }
    /**
     * Tags are written straight to PreferenceStore, with no enabled check, and need SdkManager to
     * hold a context.
     */
    public static void setTag(String key, String value) {
        Context context = SdkManager.getInstance().getContext().getApplicationContext();
        PreferenceStore ps = new PreferenceStore(context);
        ps.setTag(key, value);
    }
    public static void setTag(String key, int value) {
        Context context = SdkManager.getInstance().getContext().getApplicationContext();
        PreferenceStore ps = new PreferenceStore(context);
        ps.setTag(key, value);
    }

} // KonectNotificationsAPI
