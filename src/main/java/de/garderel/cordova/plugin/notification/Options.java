package de.garderel.cordova.plugin.notification;

import android.content.Context;

import java.util.Date;

import org.json.JSONObject;

/**
 * Options of a local notification, as the app's web side schedules them:
 * id, title, text, data (the ad server's URL), at (trigger time in ms since
 * the epoch, now if missing), every (repeat interval in ms, none if 0 or
 * missing) and updated (the trigger updates a notification already shown).
 */
public class Options {

    private final Context context;
    private JSONObject dict = new JSONObject();

    public Options(Context context) {
        this.context = context;
    }

    /**
     * Keeps the options.
     *
     * @param options
     *          The options as JSON
     */
    public Options parse(JSONObject options) {
        dict = options;

        return this;
    }

    public Context getContext() {
        return context;
    }

    public JSONObject getDict() {
        return dict;
    }

    public Date getTriggerDate() {
        return new Date(dict.optLong("at", System.currentTimeMillis()));
    }
}
