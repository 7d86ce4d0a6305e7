package de.garderel.cordova.plugin.badge;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

/**
 * Puts a count on the app's launcher icon.
 */
public class BadgeImpl {

    /**
     * Sends the launcher badge broadcast.
     *
     * @param args
     *          The count first
     * @param context
     *          Application context
     */
    public void setBadge(JSONArray args, Context context) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count", args.optInt(0));
        intent.putExtra("badge_count_package_name", context.getPackageName());

        context.sendBroadcast(intent);
    }
}
