/*
 * Wraps a notification's Options and reads its JSON dict. The two flag getters answer whether it
 * repeats and whether it updates one already shown, and show() builds a platform notification from
 * the title and text and posts it through the NotificationManager under the dict's id.
 */
package de.garderel.cordova.plugin.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.lorrafen.mobile.R;

import org.json.JSONObject;

/**
 * Wrapper around a local notification.
 */
public class Notification {

    private final Options options;

    public Notification(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * optLong yields 0 when "every" is missing or not a number, so only a positive interval counts
     * as repeating; every=60000 gives true.
     */
    public boolean isRepeating() {
        return options.getDict().optLong("every") > 0;
    }

    public boolean isUpdate() {
        // optBoolean yields false when "updated" is absent.
        return options.getDict().optBoolean("updated");
    }

    /**
     * Posts the notification under the id of its options.
     */
    public void show() {
        Context context = options.getContext();
        JSONObject dict = options.getDict();

        android.app.Notification notification = new android.app.Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(dict.optString("title"))
                .setContentText(dict.optString("text"))
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // optInt yields 0 for a missing id; posting again under the same id replaces the earlier
        // notification.
        manager.notify(dict.optInt("id"), notification);
    }
}
