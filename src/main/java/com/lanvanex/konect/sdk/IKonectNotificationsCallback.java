package com.lanvanex.konect.sdk;

import org.json.JSONObject;

/**
 * Implemented by the application: receives the notification it was launched by.
 */
public interface IKonectNotificationsCallback {
    void onNotification(String id, String message, JSONObject extra);
}
