/*
 * Turns incoming push messages into Android notifications and, once more than one custom message
 * has been collected, a grouped inbox summary. onPushReceive parses the JSON payload and
 * rebroadcasts it inside the app when it names an action. It then sets a fresh notificationId and
 * calls getNotification, which uses the custom builder only when the payload has a data object.
 * buildNotification records each alert in a static list that supplies the summary's lines and
 * count until clearNotifications empties it. notificationId must be set before getNotification
 * runs, because buildNotification uses it as its PendingIntent request code.
 */
package com.zalsavel.fuzel.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.screens.activities.NotificationActivity;
import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;

public class PushReceiver extends ParsePushBroadcastReceiver {

    /**
     * Alerts of each custom-built notification since the last clearNotifications. The field is
     * static, so every PushReceiver instance shares the collected alerts.
     */
    private static final List<String> notificationMessages = new ArrayList<>();

    /**
     * The id of the notification being posted, also the request code of its PendingIntent.
     */
    private int notificationId;

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        String pushData = intent.getStringExtra("com.parse.Data");
        if (pushData == null) {
            Logger.logError("PushReceiver", "Can not get push data from intent.");
        } else {
            Crashlytics.log(Log.VERBOSE, "PushReceiver", "Received push data: " + pushData);
            // Stays null when parsing fails. No rebroadcast happens then, but the notification
            // steps below still run.
            JSONObject json = null;

            try {
                json = new JSONObject(pushData);
            } catch (JSONException e) {
                Logger.logErrorWithException("PushReceiver", "Unexpected JSONException when receiving push data: ", e);
            }

            String action = null;
            if (json != null) {
                // optString with a null fallback returns null when the key is absent, which skips
                // the rebroadcast.
                action = json.optString("action", null);
            }

            if (action != null) {
                Bundle extras = intent.getExtras();
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtras(extras);
                broadcastIntent.setAction(action);
                // Restricting the broadcast to this app's package keeps the action from reaching
                // receivers in other apps.
                broadcastIntent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);
            }

            // Casting milliseconds to int keeps only the low 32 bits, so the id may be negative.
            // Pushes received in different milliseconds get different ids.
            notificationId = (int)System.currentTimeMillis();
            final Notification notification = getNotification(context, intent);

            // Null when buildNotification failed to parse the payload; nothing is posted then.
            if (notification != null) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.notify(notificationId, notification);
            }

            // A summary appears only once two or more alerts are collected. A single alert stands
            // alone, and payloads built by the default path never add to the list.
            if (notificationMessages.size() > 1) {
                Intent notificationIntent = new Intent(context, NotificationActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getContext());
                // The stack puts MainActivity under NotificationActivity, so going back from the
                // notification list leads to the main screen.
                stackBuilder.addParentStack(NotificationActivity.class);
                stackBuilder.addNextIntent(new Intent(App.getContext(), MainActivity.class));
                stackBuilder.addNextIntent(notificationIntent);
                // FLAG_ONE_SHOT lets the summary's intent fire only once.
                PendingIntent pushPendingIntent =
                        stackBuilder.getPendingIntent(
                                120489,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                        );

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (String message : notificationMessages) {
                    inboxStyle.addLine(message);
                }

                // The summary text and the content text both format the collected count, so three
                // alerts fill you_have_d_notification with 3.
                inboxStyle.setBigContentTitle(context.getString(R.string.app_name))
                        .setSummaryText(context.getString(R.string.you_have_d_notification, notificationMessages.size()));

                Notification summaryNotification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_app_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.you_have_d_notification, notificationMessages.size()))
                        .setContentIntent(pushPendingIntent)
                        .setStyle(inboxStyle)
                        .setAutoCancel(true)
                        .setGroup("Announcement")
                        .setGroupSummary(true)
                        .build();

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Posting under the same fixed id each time replaces the previous summary instead
                // of adding another.
                notificationManager.notify(120489, summaryNotification);
            }
        }
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        Crashlytics.log(Log.DEBUG,"PushReceiver", "Receive: " + intent.getExtras().toString() );
        Notification notification;
        try {
            JSONObject jsonData = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            // Only payloads carrying a data object get the custom notification. Any other payload,
            // or one that is not valid JSON, uses the Parse default.
            if (jsonData.has("data")) {
                notification = buildNotification(context, intent);
            } else {
                notification = super.getNotification(context, intent);
            }
        } catch (JSONException e) {
            Logger.logWarningWithError("PushReceiver", "Could not parse Push data", e);
            notification = super.getNotification(context, intent);
        }

        return notification;
    }

    /**
     * Builds a notification that opens MainActivity with mode 2 and a notification-action extra
     * derived from data.type. It returns null if alert, data, type, extra, or the url or pid that
     * the type needs is missing, and in that case the alert is not recorded.
     */
    private Notification buildNotification(Context context, Intent intent) {
        Notification notification = null;
        try {
            JSONObject jsonData = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            String alert = jsonData.getString("alert");
            JSONObject data = jsonData.getJSONObject("data");
            String action = data.getString("type");
            JSONObject params = data.getJSONObject("extra");
            String actionValue;
            // Type URL passes the extra's url through, and PROMO appends pid to a fixed promotion
            // URI, so pid 42 ends in promotionID=42. Any other type leaves the action null.
            if (action.equals("URL")) {
                actionValue = params.getString("url");
            } else if (action.equals("PROMO")) {
                actionValue = "mhtcl://promotion?promotionID=" + params.getString("pid");
            } else {
                actionValue = null;
            }

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("mode", 2);
            notificationIntent.putExtra("notification-action", actionValue);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new
            // one. NEW_TASK is required to start an activity from a receiver's non-activity
            // context.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The notification's id as request code gives each push its own PendingIntent, so a
            // later push does not overwrite its extras.
            PendingIntent pushPendingIntent = PendingIntent.getActivity(
                    context,
                    notificationId,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Recorded only after every JSON lookup has succeeded, so a payload that fails to
            // parse never enters the summary.
            notificationMessages.add(alert);

            // A child of the Announcement group; the summary posted in onPushReceive is the group
            // summary.
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_app_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(alert)
                    .setContentIntent(pushPendingIntent)
                    .setAutoCancel(true)
                    .setGroup("Announcement")
                    .setGroupSummary(false)
                    .build();
        } catch (JSONException e) {
            Logger.logWarningWithError("PushReceiver", "Could not parse Push data", e);
        }

        return notification;
    }

    /**
     * Empties the shared alert list so the next summary counts from zero. Notifications already
     * posted stay on screen.
     */
    public static void clearNotifications() {
        notificationMessages.clear();
    }
}
