/*
 * Wraps the application's callback so that each notification reaches it on the main thread.
 * onNotification posts a Runnable to a Handler bound to the main Looper, so the application's
 * method runs there later, not inside the caller.
 */
package com.lanvanex.konect.sdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Hands each call to the application's callback, posted on the main thread.
 */
class CallbackAdapter implements CallbackHandler {
    private final IKonectNotificationsCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    CallbackAdapter(IKonectNotificationsCallback callback) {
        this.callback = callback;
    }

    public void onNotification(final String id, final String message, final JSONObject extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onNotification(id, message, extra);
            }
        });
    }
}
