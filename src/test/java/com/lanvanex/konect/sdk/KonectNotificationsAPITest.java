/*
 * Robolectric tests that drive KonectNotificationsAPI end to end. Each test starts a fresh local
 * BackendStub HTTP server, writes its URL into the package's manifest meta-data and initializes
 * the SDK. The tests then check the JSON posts that arrive, the notifications shown, the alarms
 * set and the application callback. Because posts run on the SDK's single-thread executor,
 * nextPost queues a latch task behind them and reads the server's queue only after that task has
 * run.
 */
package com.lanvanex.konect.sdk;

import static com.lanvanex.konect.sdk.KonectNotificationsAPI.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class KonectNotificationsAPITest {
    private Application app;
    private BackendStub backend;
    /**
     * Each callback is recorded as id, message and extra joined by spaces, and the whole list is
     * compared as one string.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendStub(0);
        // SdkManager.init reads SERVER_URL from this meta-data, so the URL is set before
        // initialize runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.lanvanex.konect.SERVER_URL", backend.url());
        // SdkManager keeps the enabled state in a static field that can outlive a test, so each
        // test resets it to enabled.
        setNotificationsEnabled(true);
        receiver = null;
        initialize(app, (id, message, extra) -> callbacks.add(id + " " + message + " " + extra));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private BackendStub.Post nextPost() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // The executor runs tasks in order on one thread, so when this latch opens, every task
        // queued earlier, including any HTTP post, has finished.
        SdkManager.getInstance().getExecutor().execute(latch::countDown, null, 1);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // poll returns null when nothing was posted, which the tests use to assert that no request
        // was made.
        return backend.posts.poll();
    }

    private JSONObject nextPost(String path) throws Exception {
        BackendStub.Post post = nextPost();
        assertEquals(path, post.path());
        return new JSONObject(post.body());
    }

    private void launch(Intent intent) {
        processIntent(intent);
        // Callbacks reach the application through a main-thread Handler, so the main Looper is
        // idled to let them run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Intent showNotification(String text) {
        // Starts the service with the intent the SDK last started, so the notification it builds
        // can be inspected.
        Robolectric.buildService(KonectNotificationsService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        Notification notification = shown.get(shown.size() - 1);
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Returns the intent the notification would fire when tapped, ready to be fed back through
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void launchIsReportedUnlessConfigurationChangesOrDisabled() throws Exception {
        launch(new Intent());
        assertEquals("app_launch", nextPost("events").getString("event"));

        // A configuration change right after processIntent is expected to suppress the app_launch
        // event.
        processIntent(new Intent());
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(nextPost());

        setNotificationsEnabled(false);
        assertFalse(isNotificationsEnabled());
        launch(new Intent());
        assertNull(nextPost());
    }

    @Test
    public void pushIsShownAndItsLaunchReported() throws Exception {
        Intent gcm = new Intent().putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("message",
                "{\"id\":\"p1\",\"message\":\"Hello\",\"url\":\"http://example.com/a\",\"extra\":{\"k\":1}}");
        processNotifications(app, gcm);
        launch(showNotification("Hello"));
        JSONObject event = nextPost("events");
        assertEquals("app_launch.by_schedule_push_notification", event.getString("event"));
        assertEquals("{\"id\":\"p1\"}", event.getString("params"));
        assertEquals("[p1 Hello {\"k\":1}]", callbacks.toString());
        assertEquals("http://example.com/a", shadowOf(app).getNextStartedActivity().getDataString());

        processNotifications(app, gcm.putExtra("message", "{\"id\":\"p2\",\"message\":\"Hi\"}"));
        showNotification("Hi");
        // Different ids give different notification IDs, so both notifications stay shown.
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // A push from another sender, and a push while disabled, must start no service.
        processNotifications(app, new Intent(gcm).putExtra("from", "another-sender"));
        setNotificationsEnabled(false);
        processNotifications(app, gcm);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deviceIsRegisteredOnce() throws Exception {
        setupNotifications();
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", request.getStringExtra("sender"));

        onRegistered(app, "reg-1");
        assertEquals("{\"registration_id\":\"reg-1\",\"register\":true}", nextPost("devices").toString());
        // Registering the same ID again posts nothing; after onUnregistered, the same ID is posted
        // again.
        onRegistered(app, "reg-1");
        assertNull(nextPost());
        onUnregistered(app, "reg-1");
        onRegistered(app, "reg-1");
        nextPost("devices");
        onRegistered(app, null);

        setNotificationsEnabled(false);
        setupNotifications();
        onRegistered(app, "reg-2");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(nextPost());
    }

    @Test
    public void localNotificationFiresAndItsLaunchIsReported() throws Exception {
        Date at = new Date(System.currentTimeMillis() + 3600000);
        scheduleLocalNotification("Time to stretch", at, "stretch");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(at.getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
        JSONObject params = nextPost("events").getJSONObject("params");
        assertEquals("schedule", params.getString("action"));
        // scheduled_at is in seconds: the alarm's trigger time in milliseconds divided by 1000.
        assertEquals(at.getTime() / 1000, params.getLong("scheduled_at"));
        assertFalse(params.has("message"));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        launch(showNotification("Time to stretch"));
        JSONObject event = nextPost("events");
        assertEquals("app_launch.by_schedule_local_notification", event.getString("event"));
        assertEquals("Time to stretch", event.getJSONObject("params").getString("message"));
        assertEquals(params.getString("schedule_id"), event.getJSONObject("params").getString("schedule_id"));
        // The receiver dropped the fired alarm, so there is nothing left to cancel.
        assertFalse(cancelLocalNotification("stretch"));
    }

    @Test
    public void localNotificationIsCancelled() throws Exception {
        scheduleLocalNotification("Drink", new Date(), "water");
        nextPost("events");
        assertTrue(cancelLocalNotification("water"));
        assertEquals("cancel", nextPost("events").getJSONObject("params").getString("action"));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(cancelLocalNotification("never"));
    }

    @Test
    public void tagsAreSentOnceAtTheNextLaunch() throws Exception {
        setTag("plan", "gold");
        setTag("level", 3);
        launch(new Intent());
        nextPost("events");
        JSONObject tags = nextPost("tags").getJSONObject("tags");
        assertEquals("gold 3", tags.getString("plan") + " " + tags.getInt("level"));

        launch(new Intent());
        nextPost("events");
        // Tags were cleared after the first send, so a launch with no new tags posts only the
        // event.
        assertNull(nextPost());
        setTag("plan", "silver");
        launch(new Intent());
        nextPost("events");
        // Only tags set since the last send go out; level is not sent again.
        assertEquals("{\"plan\":\"silver\"}", nextPost("tags").getString("tags"));
    }
}
