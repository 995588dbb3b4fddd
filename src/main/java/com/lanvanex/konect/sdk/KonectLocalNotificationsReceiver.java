package com.lanvanex.konect.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a local notification's alarm: hands it to KonectNotificationsService and drops the fired alarm.
 */
public class KonectLocalNotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The alarm may fire in a process where the application has not initialized the SDK.
            SdkManager.getInstance().init(context);
            context.startService(new Intent(intent).setClass(context, KonectNotificationsService.class));
            KonectNotificationsAPI.cancelAlarm(intent.getAction());
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }
}
