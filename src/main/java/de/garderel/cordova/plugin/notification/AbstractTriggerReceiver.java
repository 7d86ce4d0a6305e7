/*
 * Shows a scheduled notification only after a background check of how many active items a server
 * reports that were not seen at the previous trigger. onReceive stores the context and the
 * "myPref" preferences, then connectWithHttpGet calls goAsync and hands a DataBundle to
 * HttpGetAsyncTask. doInBackground reads the notification options from the intent, appends the
 * stored id and token to the server URL, compares the returned "active" list with the
 * "localIssues" list saved earlier, rewrites the text with the new count and total, sets the badge
 * and saves the state. onPostExecute passes any built notification to the subclass's onTrigger and
 * then finishes the pending broadcast.
 */
package de.garderel.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import de.garderel.cordova.plugin.badge.BadgeImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OS broadcast receiver that listens for trigger events.
 */
public abstract class AbstractTriggerReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive and read later by the background task for the badge call, so the most
     * recent broadcast to this instance decides its value.
     */
    public Context atrContext;
    /**
     * Holds the raw response body of the latest server request.
     */
    public String buffer;
    /**
     * Supplies the saved "token" and "id" and keeps "localIssues" and "totalAds" between triggers.
     */
    public SharedPreferences notificationData;
    public int adsCounter;

    /**
     * Called on trigger event.
     *
     * @param notification
     *          Wrapper around the local notification
     * @param updated
     *          If that was a trigger for an update
     */
    abstract public void onTrigger(Notification notification, boolean updated);

    /**
     * Builder to create and issue a builder for a specified local notification.
     *
     * @param builder
     *             Expect an object with the schedule options
     */
    abstract public Notification buildNotification(Builder builder);
    /**
     * Called when the receiver receives a trigger event. If the device is
     * online, fetches the active ads and then shows the notification.
     *
     * @param context
     *          Application context
     * @param intent
     *          Received intent with options
     */
    @Override
    public void onReceive (Context context, Intent intent) {

        // Must be set before the task starts, because doInBackground reads atrContext and
        // notificationData from this instance.
        atrContext = context;
        notificationData = atrContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);

        // Passing this lets the task call back into the subclass's buildNotification and
        // onTrigger.
        connectWithHttpGet(context, intent, this);
    }

    /**
     * Online means a one-shot ping process exits with code 0; the command can be replaced through
     * the ping.command system property. It blocks until the process ends, so it is called from
     * doInBackground, not the main thread.
     */
    private boolean isOnline() {
        boolean hasConnection = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(System.getProperty("ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            int     exitValue = ipProcess.waitFor();
            if (exitValue==0)   hasConnection = true;

        } catch (IOException e)          { e.printStackTrace(); }
        catch (InterruptedException e) { e.printStackTrace(); }
        // An IOException or InterruptedException leaves hasConnection false, so the caller treats
        // the device as offline.
        return hasConnection;
    }

    /**
     * Returns true if the notification is repeating and both the current hour
     * and the current minute differ from those of its trigger date.
     *
     * @param options
     *          That is used to schedule the next local notification.
     */
    private Boolean isFirstAlarmInFuture (Options options) {
        // The notification is built here only to read isRepeating and the trigger date; it is not
        // shown.
        Notification notification = new Builder(options).build();

        if (!notification.isRepeating()) {
            return false;
        }

        Calendar now = Calendar.getInstance();
        Calendar first = Calendar.getInstance();
        first.setTime(notification.getOptions().getTriggerDate());

        int alarmH = first.get(Calendar.HOUR_OF_DAY);
        int alarmM = first.get(Calendar.MINUTE);
        int currentH = now.get(Calendar.HOUR_OF_DAY);
        int currentM = now.get(Calendar.MINUTE);

        // Both hour and minute must differ. Example: trigger at 08:30, now 09:15 gives true; now
        // 09:30 gives false because the minutes match.
        if(currentH != alarmH && currentM != alarmM) {
            return true;
        }
        else {
            return false;
        }
    }

    private void connectWithHttpGet(Context c, Intent i, AbstractTriggerReceiver a) {
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        // goAsync keeps the broadcast alive after onReceive returns; onPostExecute calls finish on
        // it once the task is done.
        httpGetAsyncTask.pendingResult = goAsync();

        DataBundle dataBundle = new DataBundle(c, i,a);

        httpGetAsyncTask.execute(dataBundle);
    }

    /**
     * Runs the request and comparison off the main thread and yields the notification to show, or
     * null when nothing should be shown.
     */
    private class HttpGetAsyncTask extends AsyncTask<DataBundle, Void, Notification> {
        public final BadgeImpl badgeImpl = new BadgeImpl();
        public AbstractTriggerReceiver atr;
        public PendingResult pendingResult;

        @Override
        protected Notification doInBackground(DataBundle... params) {

            DataBundle myBundle = params[0];

            if(myBundle == null) {
                return null;
            }

            atr = myBundle.atr;

            // Returning null when offline still reaches onPostExecute, which finishes the
            // broadcast without showing anything.
            if(!atr.isOnline()) {
                return null;
            }

            JSONObject dict;
            String oldText;
            int totalAds;
            String serverUrl;
            try {

                // getDict parses the NOTIFICATION_OPTIONS extra; a malformed string raises
                // JSONException and ends the task with null.
                dict = myBundle.getDict();

                oldText = dict.optString("text");

                // The "data" option is the URL prefix; "id=" is appended directly, so the prefix
                // must already end where a query parameter can start.
                serverUrl = dict.optString("data");

            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            String token = atr.notificationData.getString("token", null);
            String id = atr.notificationData.getString("id", null);

            // Without a saved token or id no request is sent.
            if(dict == null || oldText == null || id == null || token == null) return null;

            serverUrl += "id=" + id + "&token=" + token;

            HttpClient httpClient = new DefaultHttpClient();

            HttpGet httpGet = new HttpGet(serverUrl);

            try {
                System.out.println("NOTIFICATIONS: try connection");
                HttpResponse httpResponse = httpClient.execute(httpGet);
                InputStream inputStream = httpResponse.getEntity().getContent();

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder =  new StringBuilder();

                String bufferedStrChunk;

                while((bufferedStrChunk = bufferedReader.readLine()) != null){
                    stringBuilder.append(bufferedStrChunk);
                }

                // Writes the buffer field of the receiver that created this task.
                buffer = stringBuilder.toString();

                int countAds = 0;

                JSONArray activeIssues;

                try {

                    JSONObject jsonObject = new JSONObject(buffer);

                    // getJSONArray throws when "active" is missing, which lands in the catch below
                    // and returns null.
                    activeIssues = jsonObject.getJSONArray("active");

                    // optInt yields 0 when "total" is absent.
                    totalAds = jsonObject.optInt("total");

                    int activeIssuesLength = 0;

                    String localIssues = atr.notificationData.getString("localIssues", null);

                    if (activeIssues != null) {

                        int i;

                        Set<String> aiSet = new HashSet<String>();

                        activeIssuesLength = activeIssues.length();

                        for (i = 0; i < activeIssuesLength; i++) {
                            aiSet.add(activeIssues.optString(i));
                        }


                        if (localIssues != null) {

                            JSONArray localIssuesIDs = new JSONArray(localIssues);

                            int localActiveIssuesLength = localIssuesIDs.length();

                            Set<String> laiSet = new HashSet<String>();

                            for(i = 0; i < localActiveIssuesLength; i++) {
                                laiSet.add(localIssuesIDs.optString(i));
                            }

                            Set<String> intersection = new HashSet<String>(aiSet);

                            intersection.retainAll(laiSet);

                            // Afterwards aiSet holds only active ids not stored locally. Example:
                            // active [a, b, c] and local [b] leave {a, c}, so countAds is 2.
                            aiSet.removeAll(intersection);

                            countAds = aiSet.size();
                        } else {
                            // With no stored list, every active id counts as new.
                            countAds = activeIssuesLength;
                        }

                    }

                    // The text changes only when there are new ids. Example: text "New ads:", 2
                    // new, total 7 gives "New ads: 2, total: 7".
                    if(activeIssues != null && activeIssuesLength > 0 && countAds > 0) {
                        dict.put("text", oldText + " " + countAds + ", total: " + totalAds);

                        myBundle.options = new Options(myBundle.context).parse(dict);

                        if (myBundle.options == null)
                            return null;
                    } else {
                        // With nothing new, the current active list becomes the baseline for the
                        // next comparison and no notification is produced.
                        atr.notificationData.edit().putString("localIssues", activeIssues.toString()).apply();
                        return null;
                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                    return null;
                }

                if(myBundle.options == null)
                    return null;

                // A repeating notification whose hour and minute both differ from the current time
                // is not shown on this trigger.
                if (atr.isFirstAlarmInFuture(myBundle.options)) {
                    return null;
                }

                Builder builder = new Builder(myBundle.options);

                Notification notification = atr.buildNotification(builder);

                JSONArray jsonArray = new JSONArray();

                // The badge is set to the number of new ids; setBadge takes its arguments as this
                // positional array.
                jsonArray.put(countAds);
                jsonArray.put("");
                jsonArray.put(false);

                badgeImpl.setBadge(jsonArray, atr.atrContext);

                // Saving the active list after showing means the same ids will not count as new at
                // the next trigger.
                atr.notificationData.edit().putInt("totalAds", countAds).putString("localIssues", activeIssues.toString()).apply();

                return notification;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure, releasing the connections of this per-call client.
                httpClient.getConnectionManager().shutdown();
            }

            // Reached only after a ClientProtocolException or IOException.
            return null;
        }

        @Override
        protected void onPostExecute(Notification notification)
        {
            super.onPostExecute(notification);

            // Null covers every skipped or failed case, so only a fully built notification is
            // passed on.
            if(notification != null) {
                // Either show or update the local notification
                boolean updated = notification.isUpdate();

                atr.onTrigger(notification, updated);
            }

            // Runs for null results too, so the broadcast held by goAsync is released on every
            // path.
            pendingResult.finish();

        }
    }

    /**
     * Carries the receiver's inputs into the task; options is filled in by doInBackground after
     * the text is rewritten.
     */
    private class DataBundle {
        Context context;
        Intent intent;
        Bundle bundle;
        AbstractTriggerReceiver atr;
        Options options;

        public DataBundle(Context c, Intent i, AbstractTriggerReceiver a) {
            context = c;
            intent = i;
            atr = a;

            // The extras are captured once here; getDict reads NOTIFICATION_OPTIONS from them.
            bundle = intent.getExtras();
        }

        public JSONObject getDict() throws JSONException {
            String opts = bundle.getString("NOTIFICATION_OPTIONS");

            return new JSONObject(opts);
        }
    }

    /**
     * Builds a client with 5-second connect and read timeouts, HTTP/1.1, and plain and TLS schemes
     * on ports 80 and 443, backed by a thread-safe connection manager so several threads can share
     * it.
     */
    public static synchronized HttpClient getHttpClient() {

        // create HttpParams
        final HttpParams httpParams = new BasicHttpParams();

        // sets connection and socket timeout
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        // scheme registry
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        final ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        final BasicCookieStore cookieStore = new BasicCookieStore();

        // create HttpClient
        final HttpClient httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);

        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute("http.cookie-store", cookieStore);

        return httpClient;
    }

}
