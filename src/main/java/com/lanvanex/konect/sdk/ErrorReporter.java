package com.lanvanex.konect.sdk;

import android.util.Log;

/**
 * Logs the failures that the SDK never throws to the application.
 */
class ErrorReporter {
    static void report(Throwable t) {
        Log.e("KonectNotifications", "SDK failure", t);
    }
}
