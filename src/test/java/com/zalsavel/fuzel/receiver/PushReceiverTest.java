/*
 * Sends Parse-style push broadcasts into the app and checks what PushReceiver posts: the
 * notification text, where a tap leads, and the summary that appears once two notifications are
 * shown. The push helper sends and then idles the main looper, so every assertion runs after
 * onReceive. setUp clears the receiver's static record first, because the summary depends on a
 * count kept across pushes and across tests.
 */
package com.zalsavel.fuzel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.screens.activities.NotificationActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: Parse pushes delivered to the manifest's PushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this reset, notifications counted in an earlier test would bring the summary in
        // early.
        PushReceiver.clearNotifications();
    }

    /** Delivers a push as Parse's router does: a broadcast to this package. */
    private void push(String json) {
        // setPackage keeps the broadcast inside this app, and the JSON payload travels as the
        // "com.parse.Data" string extra.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", json));
        // sendBroadcast only queues delivery, so idling the main looper is what runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promoPushOpensItsPromotionAndTwoPushesAddTheSummaryList() {
        // A PROMO push whose "extra" holds pid "7".
        push("{\"alert\":\"New packs\",\"data\":{\"type\":\"PROMO\",\"extra\":{\"pid\":\"7\"}}}");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New packs", shadowOf(posted.get(0)).getContentText());

        // The tap opens home, which opens the promotion link
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Building home with the tap intent through setup runs its launch logic, which starts the
        // promotion screen with promotionID "7".
        MainActivity home = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent promotion = shadowOf(home).getNextStartedActivity();
        assertEquals(CollectionBrowserActivity.class.getName(), promotion.getComponent().getClassName());
        assertEquals("7", promotion.getStringExtra("promotionID"));

        // This second push brings the count to two, which adds the summary notification.
        push("{\"alert\":\"Read the news\",\"data\":{\"type\":\"URL\",\"extra\":{\"url\":\"mhtcl://home\"}}}");
        // The first notification keeps its own link
        assertEquals("mhtcl://promotion?promotionID=7",
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("notification-action"));
        // The summary is looked up by its fixed notification id, and its text carries the count.
        Notification summary = shadowOf(notifications).getNotification(120489);
        assertEquals("You have 2 notifications", shadowOf(summary).getContentText());
        // The list opens over home, stacked once
        Intent[] stack = shadowOf(summary.contentIntent).getSavedIntents();
        // The saved intents form a back stack, so the list opens with home under it.
        assertEquals(2, stack.length);
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent list = stack[stack.length - 1];
        assertEquals(NotificationActivity.class.getName(), list.getComponent().getClassName());
        // Creating the list screen resets the receiver's count.
        Robolectric.buildActivity(NotificationActivity.class, list).setup();

        // Opening the list resets the count: one more push shows no new summary
        notifications.cancelAll();
        // With the count reset, this push counts as one, so no summary is posted.
        push("{\"alert\":\"Third\",\"data\":{\"type\":\"URL\",\"extra\":{\"url\":\"mhtcl://home\"}}}");
        assertNull(shadowOf(notifications).getNotification(120489));
    }

    @Test
    public void actionIsRebroadcastInPackageAndIncompleteOrOtherPayloadsPostNoAppNotification() {
        final List<Intent> heard = new ArrayList<>();
        // Listens in-process for the action named in the payload.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.example.REFRESH"));

        // An "action" goes round the app, whatever else the payload holds
        push("{\"action\":\"com.example.REFRESH\"}");
        assertEquals(1, heard.size());
        // The rebroadcast is limited to this package and still carries the raw JSON payload.
        assertEquals(app.getPackageName(), heard.get(0).getPackage());
        assertEquals("{\"action\":\"com.example.REFRESH\"}", heard.get(0).getStringExtra("com.parse.Data"));

        // "data" without its "extra", and JSON that does not parse, post nothing and count nothing
        push("{\"alert\":\"Broken\",\"data\":{\"type\":\"PROMO\"}}");
        push("not json");
        // None of these three pushes is counted, so the later NEWS push posts the first and only
        // notification.
        push("{\"alert\":\"Another broken\",\"data\":{\"type\":\"URL\"}}");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // A type other than URL or PROMO opens plain home
        push("{\"alert\":\"Hello\",\"data\":{\"type\":\"NEWS\",\"extra\":{}}}");
        Notification hello = shadowOf(notifications).getAllNotifications().get(0);
        Intent tap = shadowOf(hello.contentIntent).getSavedIntent();
        // The tap for an unknown type carries mode 2 and no notification-action link.
        assertEquals(2, tap.getIntExtra("mode", 0));
        assertNull(tap.getStringExtra("notification-action"));
    }
}
