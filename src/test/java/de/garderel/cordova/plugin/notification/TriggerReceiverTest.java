/*
 * Runs TriggerReceiver end to end under Robolectric against a local HttpServer that plays the ad
 * server. Each test stores the sign-in prefs, sends the trigger broadcast through
 * AppStart.trigger, and then checks the query sent, the notifications posted, the last badge
 * broadcast and the stored ad state. The handler records the request count and query and replies
 * with whatever answer holds, so answer must be set before a trigger. The system property
 * ping.command decides the online check: a loopback ping passes, "false" fails and "sleep 2"
 * delays.
 */
package de.garderel.cordova.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lorrafen.mobile.AppStart;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TriggerReceiverTest {

    /**
     * Lets a test prove that the offline case never reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server thread reads answer and writes query while the test thread does
     * the reverse.
     */
    private volatile String answer;
    private volatile String query;
    private HttpServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Reset before each test, since tests change this JVM-wide property and it would otherwise
        // carry over.
        System.setProperty("ping.command", "ping -c 1 127.0.0.1");
        // Port 0 lets the system pick a free port; options() reads it back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            query = exchange.getRequestURI().getQuery();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length passed here must match the bytes written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONObject options() throws Exception {
        return new JSONObject().put("id", 7).put("title", "Ads").put("text", "New ads:")
                .put("data", "http://127.0.0.1:" + server.getAddress().getPort() + "/ads?");
    }

    private void signIn() {
        // commit writes synchronously, so the prefs exist before the broadcast.
        prefs.edit().putString("id", "42").putString("token", "t0k").commit();
    }

    private List<android.app.Notification> trigger(JSONObject options, String answer) throws Exception {
        this.answer = answer;
        AppStart.trigger(app, options);
        // Lists every notification still posted, including those from earlier triggers unless
        // cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(android.app.Notification notification) {
        return notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts; this throws if nothing was sent.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        assertEquals("com.lorrafen.mobile", last.getStringExtra("badge_count_package_name"));
        // The default -1 tells a missing extra apart from a count of 0.
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void alarmShowsTheNewAdsAndSetsTheBadge() throws Exception {
        signIn();

        // Both active ads are unseen, so the count is 2 and the total is 5, giving "New ads: 2,
        // total: 5" and badge 2; the active list is kept as localIssues.
        List<android.app.Notification> shown = trigger(options(), "{\"active\": [\"a1\", \"a2\"], \"total\": 5}");

        assertEquals("id=42&token=t0k", query);
        assertEquals(1, shown.size());
        assertEquals("Ads", shown.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("New ads: 2, total: 5", text(shown.get(0)));
        assertEquals(2, badge());
        assertEquals("[\"a1\",\"a2\"]", prefs.getString("localIssues", null));
        assertEquals(2, prefs.getInt("totalAds", 0));
    }

    @Test
    public void onlyAdsNotSeenBeforeCount() throws Exception {
        signIn();
        trigger(options(), "{\"active\": [\"a1\", \"a2\"], \"total\": 5}");
        // Clears the first posting so the later lists hold only new ones.
        app.getSystemService(NotificationManager.class).cancelAll();

        // The same ids in another order count as nothing new.
        assertTrue(trigger(options(), "{\"active\": [\"a2\", \"a1\"], \"total\": 5}").isEmpty());

        // Only a3 is unseen, so the count is 1.
        List<android.app.Notification> shown = trigger(options(), "{\"active\": [\"a1\", \"a2\", \"a3\"], \"total\": 6}");
        assertEquals(1, shown.size());
        assertEquals("New ads: 1, total: 6", text(shown.get(0)));
        assertEquals(1, badge());
    }

    @Test
    public void nothingIsShownOfflineSignedOutOrOutOfTime() throws Exception {
        String newAd = "{\"active\": [\"a1\"], \"total\": 1}";

        // No id or token is stored yet.
        assertTrue(trigger(options(), newAd).isEmpty());

        signIn();
        // "false" exits non-zero, so no request is made.
        System.setProperty("ping.command", "false");
        assertTrue(trigger(options(), newAd).isEmpty());
        assertEquals(0, requests.get());

        System.setProperty("ping.command", "ping -c 1 127.0.0.1");
        // A trigger time 61 minutes past with a one-minute interval still queries the server
        // (requests becomes 1) but shows nothing.
        long anHourAndAMinuteAgo = System.currentTimeMillis() - 61 * 60 * 1000;
        assertTrue(trigger(options().put("every", 60000).put("at", anHourAndAMinuteAgo), newAd).isEmpty());
        assertEquals(1, requests.get());

        // Without "at" the trigger time is now, so it shows.
        List<android.app.Notification> shown = trigger(options().put("every", 60000), newAd);
        assertEquals("New ads: 1, total: 1", text(shown.get(0)));
    }

    @Test
    public void slowOnlineCheckLeavesTheMainThreadFree() throws Exception {
        signIn();
        answer = "{\"active\": [\"a1\"], \"total\": 1}";
        System.setProperty("ping.command", "sleep 2");

        app.sendBroadcast(new Intent(app, TriggerReceiver.class).putExtra("NOTIFICATION_OPTIONS", options().toString()));
        long start = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling in under a second shows the two-second check runs off the main looper.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);

        AppStart.awaitTrigger();
        List<android.app.Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("New ads: 1, total: 1", text(shown.get(0)));
    }

    @Test
    public void httpClientGetsTheServersAnswer() throws Exception {
        answer = "{\"total\": 0}";

        // The static client returns the body unchanged.
        HttpResponse response = AbstractTriggerReceiver.getHttpClient()
                .execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/"));

        assertEquals(answer, EntityUtils.toString(response.getEntity()));
    }
}
