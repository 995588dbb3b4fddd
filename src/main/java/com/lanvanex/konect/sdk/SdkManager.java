/*
 * Process-wide singleton holding the application context, the back-end base URL read from manifest
 * meta-data, an enabled flag and one TaskExecutor. init must run before setup, trackEvent or post,
 * because they read the context and URL that init sets. trackEvent queues its post on the executor
 * and returns at once, so failures go to ErrorReporter, not the caller. post itself is synchronous
 * network I/O.
 */
package com.lanvanex.konect.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds the SDK's state: the application context, the back end's URL, the enabled flag and the executor.
 */
class SdkManager {
    /**
     * Static, so one flag is shared by every user of the class; AtomicBoolean makes writes visible
     * to the executor thread.
     */
    static final AtomicBoolean enabled = new AtomicBoolean(true);
    private static final SdkManager instance = new SdkManager();
    private final TaskExecutor executor = new TaskExecutor();
    private Context context = null;
    private String serverUrl = null;

    static SdkManager getInstance() {
        return instance;
    }

    void init(Context context) throws PackageManager.NameNotFoundException {
        // Keeping the application context lets it outlive the Activity, service or receiver that
        // called init.
        this.context = context.getApplicationContext();
        // A missing key leaves serverUrl null; a manifest with no meta-data block makes this line
        // throw NullPointerException.
        serverUrl = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.lanvanex.konect.SERVER_URL");
    }

    Context getContext() {
        return context;
    }

    void setEnabled(boolean value) {
        enabled.set(value);
    }

    boolean isEnabled() {
        return enabled.get();
    }

    TaskExecutor getExecutor() {
        return executor;
    }

    /** Asks Google Cloud Messaging for a registration ID; the app hands its answer to onRegistered. */
    void setup() {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
        registration.setPackage("com.google.android.gsf");
        registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registration.putExtra("sender", KonectNotificationsAPI.getSenderId());
        context.startService(registration);
    }

    void trackEvent(final String name, final JSONObject params) {
        // Runs with one attempt only, so a failed event post is reported once and dropped.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String registrationId = new PreferenceStore(context).getRegistrationId();
                    post("events", new JSONObject().put("event", name).put("params", params)
                            .put("registration_id", registrationId));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, null, 1);
    }

    /** Posts body to the back end's path; throws when the post fails. */
    void post(String path, JSONObject body) throws IOException {
        // serverUrl is joined to the path directly, so it must end with a slash: a base ending in
        // a slash plus "events" gives a request to /events.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status >= 300)
            throw new IOException("HTTP " + status + " from " + path);
    }
}
