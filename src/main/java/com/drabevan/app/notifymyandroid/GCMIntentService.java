/*
 * Receives GCM push callbacks. A type "2" message becomes a status-bar notification, and a type
 * "3" message marks the local store as unsynced and broadcasts a sync request. onMessage reads
 * each field from its "data."-prefixed key first and falls back to the unprefixed key. It drops
 * messages whose registration ID is not the device's current one, then builds the notification
 * from the LED, vibration, quiet-hours and ringtone preferences. When a numeric nid came with the
 * message, fetchNotification downloads the full record over HTTP and stores it. The "synced" value
 * in the UserInfoFile preferences is shared between these paths: it is set to 0 whenever nothing
 * could be stored, and to five minutes from now when something was.
 */
package com.drabevan.app.notifymyandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * The platform creates the service through this no-argument constructor, which hands the
     * sender ID to the base class.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onDeletedMessages() {
        Log.i("GCMIntentService","Received deleted messages notification");
    }

    @Override
    public final void onError(String errorId) {
        Log.i("GCMIntentService","Received error: " + errorId);
    }

    @Override
    protected final void onMessage(Context context, Intent intent) {
        Log.i("GCMIntentService","Received message");

        // Stays null unless data.nid parses as an integer, and null skips the background download
        // after the notification is posted.
        Integer nid = null;

        Bundle gcmExtras = intent.getExtras();
        CharSequence title = null;
        CharSequence event = null;
        CharSequence desc = null;
        CharSequence priority = null;
        CharSequence gcmRegId = null;
        CharSequence type = null;

        // Everything below sits in a catch-all that returns without logging. A bad priority
        // string, a malformed quiet-hours time or any runtime exception therefore silently drops
        // the message.
        try {
            if (gcmExtras != null) {
                gcmRegId = gcmExtras.getCharSequence("data.regid");
                type = gcmExtras.getCharSequence("data.type");
                // If either prefixed key is missing, both values are re-read from the unprefixed
                // keys, so a message never mixes a prefixed regid with an unprefixed type.
                if (gcmRegId == null || type == null) {
                    gcmRegId = gcmExtras.getCharSequence("regid");
                    type = gcmExtras.getCharSequence("type");
                }

                // Messages lacking either field, or with a type other than "2" or "3", fall
                // through and are ignored.
                if (gcmRegId != null && type != null) {
                    // UserInfoFile holds the username, password, authenticated flag and synced
                    // timestamp; mode 0 is Context.MODE_PRIVATE.
                    SharedPreferences userPrefs = getSharedPreferences("UserInfoFile", 0);
                    if (type.equals("2")) {
                        title = gcmExtras.getCharSequence("data.title");
                        event = gcmExtras.getCharSequence("data.event");
                        desc = gcmExtras.getCharSequence("data.desc");
                        priority = gcmExtras.getCharSequence("data.priority");
                        // All-or-nothing fallback: if any of the five prefixed fields is absent,
                        // all five are taken from the unprefixed keys, and the next check drops
                        // the message if any is still missing.
                        if (title == null || event == null || desc == null || gcmRegId == null || priority == null) {
                            title = gcmExtras.getCharSequence("title");
                            event = gcmExtras.getCharSequence("event");
                            desc = gcmExtras.getCharSequence("desc");
                            gcmRegId = gcmExtras.getCharSequence("regid");
                            priority = gcmExtras.getCharSequence("priority");
                        }
                        if (title == null || event == null || desc == null || gcmRegId == null || priority == null)
                            return;

                        // The ringtone switch below handles priorities -2 to 2, and 2 also feeds
                        // the emergency bypass. A non-numeric value throws NumberFormatException,
                        // which the outer handler turns into a discarded message.
                        int pri = Integer.parseInt(priority.toString());

                        try {
                            // When data.nid is absent, nidText is null and the resulting
                            // NullPointerException is swallowed exactly like a parse failure.
                            CharSequence nidText = gcmExtras.getCharSequence("data.nid");
                            nid = Integer.parseInt(nidText.toString());
                        } catch (Exception e) {
                            // Without a usable data.nid the notification is not downloaded afterwards
                        }

                        // Nothing is shown unless GCMRegistrar.isRegisteredOnServer(context) is true.
                        if (GCMRegistrar.isRegisteredOnServer(context)) {
                            String regId = GCMRegistrar.getRegistrationId(context);
                            if (gcmRegId == null || regId == null)
                                return;
                            // A mismatch means the message was addressed to an older registration.
                            // That ID is unregistered on the server, and a new GCM registration
                            // starts only when a username, a password and the authenticated flag
                            // are all stored. The message itself is never shown.
                            if (!gcmRegId.toString().equals(regId)) {
                                Log.w("GCMIntentService", "Received a notification with a registrationID no longer used. Discarding notification and re-registering ID. (RegID: " + gcmRegId + ")");
                                ServerUtilities.unregisterDevice(context, gcmRegId.toString());
                                String username = userPrefs.getString("username", null);
                                String password = userPrefs.getString("password", null);
                                boolean authenticated = userPrefs.getBoolean("authenticated", false);
                                if ((username != null && password != null) && authenticated)
                                    GCMRegistrar.register(getApplicationContext(), new String[]{"YOUR_GCM_SENDER_ID"});
                                return;
                            }

                            String titleText = title.toString();
                            String eventText = event.toString();
                            String descText = desc.toString();
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // ICS (API 14) and later show the HTML-rendered description as content
                            // text with a dedicated status-bar icon. Older versions show the plain
                            // event text and reuse the large icon resource as the small icon.
                            boolean isIceCreamSandwichOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

                            Intent notifyIntent = new Intent(context, ViewNotifications.class);
                            notifyIntent.putExtra("fromNotificationEvent", true);
                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 0 with no flags: a matching PendingIntent already held
                            // by the system is reused rather than rebuilt.
                            PendingIntent pIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                            builder.setAutoCancel(true);
                            builder.setContentIntent(pIntent);
                            builder.setTicker(titleText);
                            builder.setContentTitle(titleText);

                            // NotificationSource.iconForApp picks a drawable resource ID from the
                            // title text; it is decoded to a bitmap and, on older versions, also
                            // used directly as the small icon.
                            int largeIcon = NotificationSource.iconForApp(titleText);

                            Bitmap bm = BitmapFactory.decodeResource(getResources(), largeIcon);

                            if (isIceCreamSandwichOrHigher) {
                                builder.setContentText(Html.fromHtml(descText));
                                builder.setLargeIcon(bm);
                                builder.setSmallIcon(R.drawable.ic_stat_notification_bar);
                            } else {
                                builder.setContentText(eventText);
                                builder.setLargeIcon(bm);
                                builder.setSmallIcon(largeIcon);
                            }

                            builder.setWhen(System.currentTimeMillis());

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                            // blinkled defaults to true, giving a green LED that is 200 ms on and
                            // 200 ms off; when disabled, the light is set to colour 0 with zero
                            // durations.
                            boolean blinkLED = prefs.getBoolean("blinkled", true);
                            if (blinkLED)
                                builder.setLights(Color.GREEN, 200, 200);
                            else
                                builder.setLights(0, 0, 0);

                            boolean doVibrate = prefs.getBoolean("vibrate", true);
                            if (doVibrate) {
                                int vibrateIntensity = prefs.getInt("vibrateIntensity", 5);
                                // The pattern is {delay, on}: no delay, then vibration for
                                // intensity × 100 ms, so the default intensity of 5 gives one 500
                                // ms pulse.
                                long[] vibPattern = {0, vibrateIntensity * 100};
                                builder.setVibrate(vibPattern);
                            }

                            // Emergency notifications skip the quiet hours check when the bypass option is on.
                            // During quiet hours the notification is still shown, but without a sound.
                            boolean inQuietHours = false;
                            if (pri != 2 || !prefs.getBoolean("emergencybypass", true)) {
                                if (prefs.getBoolean("quiethours", false)) {
                                    String quiet_start = prefs.getString("quiet_start", "23:00");
                                    String quiet_stop = prefs.getString("quiet_stop", "08:00");

                                    // Times are stored as "HH:mm". A value without a colon or with
                                    // non-digits throws here, and the outer handler then discards
                                    // the message.
                                    String[] startTime = quiet_start.split(":");
                                    int quiet_start_h = Integer.parseInt(startTime[0]);
                                    int quiet_start_m = Integer.parseInt(startTime[1]);

                                    long now = System.currentTimeMillis();
                                    Calendar quietStartC;
                                    Calendar currentTime;
                                    long quiet_start_t;
                                    currentTime = Calendar.getInstance();
                                    currentTime.setTimeInMillis(now);

                                    String[] stopTime = quiet_stop.split(":");
                                    int quiet_stop_h = Integer.parseInt(stopTime[0]);
                                    int quiet_stop_m = Integer.parseInt(stopTime[1]);

                                    long quiet_stop_t;
                                    Calendar quietStopC;

                                    quietStartC = Calendar.getInstance();
                                    // A start hour greater than the stop hour means the window
                                    // crosses midnight. With 23:00–08:00 at 02:00, the start is
                                    // anchored to yesterday at 23:00 and the stop to today at
                                    // 08:00, so now lies inside the window. At 12:00 neither bound
                                    // moves, the start (today 23:00) is after the stop (today
                                    // 08:00), and nothing counts as quiet.
                                    if (quiet_start_h > quiet_stop_h && currentTime.get(Calendar.HOUR_OF_DAY) < quiet_stop_h)
                                        quietStartC.setTimeInMillis(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                                    else if (quiet_start_h > quiet_stop_h && currentTime.get(Calendar.HOUR_OF_DAY) == quiet_stop_h && currentTime.get(Calendar.MINUTE) <= quiet_stop_m)
                                        quietStartC.setTimeInMillis(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                                    else
                                        quietStartC.setTimeInMillis(System.currentTimeMillis());
                                    // Only the hour and minute are overwritten; day, seconds and
                                    // milliseconds keep the values chosen above.
                                    quietStartC.set(Calendar.HOUR_OF_DAY, quiet_start_h);
                                    quietStartC.set(Calendar.MINUTE, quiet_start_m);
                                    quiet_start_t = quietStartC.getTimeInMillis();

                                    quietStopC = Calendar.getInstance();
                                    // Mirror of the start adjustment: at 23:30 in a 23:00–08:00
                                    // window the hour equals the start hour and the minute is past
                                    // it, so the stop moves to tomorrow at 08:00.
                                    if (quiet_start_h > quiet_stop_h && currentTime.get(Calendar.HOUR_OF_DAY) > quiet_start_h)
                                        quietStopC.setTimeInMillis(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
                                    else if (quiet_start_h > quiet_stop_h && currentTime.get(Calendar.HOUR_OF_DAY) == quiet_start_h && currentTime.get(Calendar.MINUTE) >= quiet_start_m)
                                        quietStopC.setTimeInMillis(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
                                    else
                                        quietStopC.setTimeInMillis(System.currentTimeMillis());
                                    quietStopC.set(Calendar.HOUR_OF_DAY, quiet_stop_h);
                                    quietStopC.set(Calendar.MINUTE, quiet_stop_m);
                                    quiet_stop_t = quietStopC.getTimeInMillis();
                                    // Both comparisons are strict, so a notification arriving at
                                    // exactly the start or stop instant is not treated as quiet.
                                    if (now > quiet_start_t && now < quiet_stop_t)
                                        inQuietHours = true;
                                }
                            }

                            if (!inQuietHours) {
                                // Every ringtone key falls back to the system default notification
                                // sound when unset; during quiet hours no sound is set at all.
                                String notificationSound = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
                                boolean individualPriorities = prefs.getBoolean("individual_tones", false);
                                if (individualPriorities) {
                                    // A priority outside -2 to 2 matches no case, so the
                                    // notification gets no sound even outside quiet hours.
                                    switch (pri) {
                                        case -2:
                                            builder.setSound(Uri.parse(prefs.getString("verylow_ringtone", notificationSound)));
                                            break;
                                        case -1:
                                            builder.setSound(Uri.parse(prefs.getString("moderate_ringtone", notificationSound)));
                                            break;
                                        case 0:
                                            builder.setSound(Uri.parse(prefs.getString("normal_ringtone", notificationSound)));
                                            break;
                                        case 1:
                                            builder.setSound(Uri.parse(prefs.getString("high_ringtone", notificationSound)));
                                            break;
                                        case 2:
                                            builder.setSound(Uri.parse(prefs.getString("emergency_ringtone", notificationSound)));
                                            break;
                                    }
                                } else {
                                    builder.setSound(Uri.parse(prefs.getString("ringtone", notificationSound)));
                                }
                            }

                            // Every notification uses ID 0, so cancelling and re-posting replaces
                            // the previous one instead of stacking them.
                            nm.cancel(0);

                            // The built Notification's contentView is edited directly after this,
                            // so these edits apply only to the default layout the builder
                            // produced.
                            Notification notification = builder.getNotification();
                            if (isIceCreamSandwichOrHigher) {
                                // On ICS and later the content text already carries the
                                // description, so the event text is placed in the second text line
                                // and made visible.
                                notification.contentView.setTextViewText(android.R.id.text2, eventText);
                                notification.contentView.setViewVisibility(android.R.id.text2, View.VISIBLE);
                            }
                            RemoteViews content = notification.contentView;
                            // setFloat calls each view's setTextSize method by name; the title,
                            // and on ICS the second line, are set to 12.
                            content.setFloat(android.R.id.title, "setTextSize", 12f);
                            if (isIceCreamSandwichOrHigher)
                                content.setFloat(android.R.id.text2, "setTextSize", 12f);

                            nm.notify(0, notification);

                            if (nid != null) {
                                try {
                                    // The download runs only after the notification is posted. Any
                                    // exception zeroes synced, the same outcome as
                                    // fetchNotification storing nothing.
                                    fetchNotification(context, nid);
                                } catch (Exception e) {
                                    Log.w("GCMIntentService", "Exception while trying to background download the notification. Forcing a sync next time the app opens.");
                                    e.printStackTrace();
                                    SharedPreferences.Editor editor = userPrefs.edit();
                                    editor.putLong("synced", 0L);
                                    editor.commit();
                                }
                            }
                        }
                    } else if (type.equals("3")) {
                        // A type "3" message carries no content: it zeroes synced and broadcasts
                        // the RUN_SYNC action for whatever receiver listens for it.
                        SharedPreferences.Editor editor = userPrefs.edit();
                        editor.putLong("synced", 0L);
                        editor.commit();
                        Intent runSyncIntent = new Intent("com.drabevan.app.notifymyandroid.RUN_SYNC");
                        sendBroadcast(runSyncIntent);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected final boolean onRecoverableError(Context context,
                                               String errorId) {
        Log.i("GCMIntentService","Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected final void onRegistered(Context context, String regId) {
        Log.i("GCMIntentService","Device registered intent: regId = " + regId);
        // Each new registration ID is passed straight to ServerUtilities.registerDevice.
        ServerUtilities.registerDevice(context, regId);
    }

    @Override
    protected final void onUnregistered(Context context, String regId) {
        Log.i("GCMIntentService","Device unregistered intent");
        // The server is told only when GCMRegistrar.isRegisteredOnServer(context) is true.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregisterDevice(context, regId);
        } else {
            Log.i("GCMIntentService", "Ignoring unregister callback");
        }
    }

    /**
     * Posts nid and the stored credentials to /privateapi/retrieveSingle and parses the XML reply.
     * Each "add" element is stored in the local database unless a row with that real ID already
     * exists, and a NEW_NOTIFICATION broadcast is sent for it. The server is contacted only when
     * credentials and the authenticated flag are present. Whenever no element was handled,
     * including a non-200 status, synced is set to 0. Exceptions propagate to onMessage, which
     * also zeroes synced.
     */
    private void fetchNotification(Context context, Integer nid) throws Exception {
        SharedPreferences userPrefs = getSharedPreferences("UserInfoFile", 0);
        String username = userPrefs.getString("username", null);
        String password = userPrefs.getString("password", null);
        boolean authenticated = userPrefs.getBoolean("authenticated", false);
        boolean addedNotification = false;
        if ((username != null && password != null) && authenticated) {
            HttpClient apiClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(ServerUtilities.serverUrl() + "/privateapi/retrieveSingle");
            List postData = new ArrayList(3);
            postData.add(new BasicNameValuePair("nid", Integer.toString(nid)));
            postData.add(new BasicNameValuePair("user", username));
            postData.add(new BasicNameValuePair("pwd", password));
            request.setEntity(new UrlEncodedFormEntity(postData));
            // gzip is only requested, so the Content-Encoding header decides below whether the
            // body must be decompressed.
            request.setHeader("Accept-Encoding", "gzip");
            HttpResponse response = apiClient.execute(request);

            if(response.getStatusLine().getStatusCode() == 200) {
                Header encoding = response.getFirstHeader("Content-Encoding");
                String body;

                // Gzip-encoded responses are decompressed here
                if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip"))
                    body = Utils.readStream(AndroidHttpClient.getUngzippedContent(response.getEntity()));
                else
                    body = EntityUtils.toString(response.getEntity());

                DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
                try {
                    // With this feature set, a body containing a DOCTYPE declaration fails to
                    // parse and throws to the caller.
                    parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // The parser does not know this feature and keeps its defaults
                }
                DocumentBuilder parser = parserFactory.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(body));
                Document doc = parser.parse(is);

                // The notification element must be the very first child node of the document
                // element. Any other first node, including whitespace text, fails the name test,
                // and nothing is stored.
                Node root = doc.getDocumentElement().getFirstChild();
                if(root.getNodeName().equalsIgnoreCase("notification")) {
                    NodeList nodes = root.getChildNodes();
                    for(int i = 0; i < nodes.getLength(); i++) {
                        Node n = nodes.item(i);

                        if (n.getNodeName().equalsIgnoreCase("add")) {
                            // Each add element needs id, date, priority, app, event and url
                            // attributes. A missing one throws a NullPointerException that ends
                            // the loop and leaves the method. The description is the element's
                            // first child node value, or empty if there is none.
                            long id = Long.parseLong(n.getAttributes().getNamedItem("id").getNodeValue());
                            long datetime = Long.parseLong(n.getAttributes().getNamedItem("date").getNodeValue());
                            int priority = Integer.parseInt(n.getAttributes().getNamedItem("priority").getNodeValue());
                            String application = n.getAttributes().getNamedItem("app").getNodeValue();
                            String event = n.getAttributes().getNamedItem("event").getNodeValue();
                            Node descContent = n.getFirstChild();
                            String description = "";
                            if (descContent != null) {
                                description = descContent.getNodeValue();
                            }
                            String url = n.getAttributes().getNamedItem("url").getNodeValue();
                            NotificationDbAdapter nda = new NotificationDbAdapter(context);
                            nda.open();
                            Cursor cursor = nda.findByRealId(id);
                            // Duplicates are skipped by real ID, but an element already in the
                            // database still counts as added and is still broadcast.
                            if (cursor == null || cursor.getCount() == 0) {
                                nda.insert(id, application, event, description, datetime, priority, url);
                            }
                            if (cursor != null)
                                cursor.close();
                            nda.close();
                            addedNotification = true;
                            SharedPreferences.Editor editor = userPrefs.edit();
                            // synced becomes now plus 5 × 60 × 1000 = 300000 ms, rewritten once
                            // per handled element.
                            editor.putLong("synced", (System.currentTimeMillis() + 1000 * 60 * 5));
                            editor.commit();
                            Intent viewNotificationsIntent = new Intent("com.drabevan.app.notifymyandroid.NEW_NOTIFICATION");
                            viewNotificationsIntent.putExtra("app", application);
                            viewNotificationsIntent.putExtra("event", event);
                            viewNotificationsIntent.putExtra("desc", description);
                            viewNotificationsIntent.putExtra("prio", priority);
                            viewNotificationsIntent.putExtra("url", url);
                            sendBroadcast(viewNotificationsIntent);
                        }
                    }
                }
            }
            // Releases the client's connections after the response has been read and handled.
            apiClient.getConnectionManager().shutdown();
        }
        // Covers missing credentials, a non-200 status, a wrong root child and a reply with no add
        // elements.
        if (!addedNotification) {
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putLong("synced", 0L);
            editor.commit();
        }
    }
}
