package com.lorrafen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import de.garderel.cordova.plugin.notification.TriggerReceiver;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's alarm job under Robolectric, its host on these machines:
 * stores the user's id and token as the app's web side does, sends the
 * alarm's broadcast to TriggerReceiver with options from the system
 * properties ads (the ad server's URL), title and text, and prints what the
 * app posted. The default test run leaves it out: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void alarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit()
                .putString("id", System.getProperty("id", "1"))
                .putString("token", System.getProperty("token", "token")).apply();

        trigger(app, new JSONObject()
                .put("id", 1)
                .put("title", System.getProperty("title", "Ads"))
                .put("text", System.getProperty("text", "New ads:"))
                .put("data", System.getProperty("ads")));

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();

        for (Notification notification : posted) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                System.out.println("Badge: " + intent.getIntExtra("badge_count", 0));
            }
        }
        if (posted.isEmpty()) {
            System.out.println("No notification was posted.");
        }
    }

    /**
     * Sends the alarm's broadcast to TriggerReceiver and lets the receiver's
     * background task and its result on the main looper finish.
     */
    public static void trigger(Context context, JSONObject options) throws InterruptedException {
        context.sendBroadcast(new Intent(context, TriggerReceiver.class)
                .putExtra("NOTIFICATION_OPTIONS", options.toString()));
        shadowOf(Looper.getMainLooper()).idle();

        awaitTrigger();
    }

    /**
     * Lets the receiver's background task and its result on the main looper
     * finish.
     */
    public static void awaitTrigger() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);

        shadowOf(Looper.getMainLooper()).idle();
    }
}
