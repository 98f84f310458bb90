/*
 * Checks the notification list fed by a store sync. It sets the stored last-notification time to 1
 * so the backend's notifications count as new, retries StoreManager.loadStoreData until it
 * accepts, and then waits for loading to clear. NotificationActivity must then list a header and
 * one item for each section. Tapping the promotion must open CollectionBrowserActivity and mark it
 * read. The clear menu action must leave no undeleted rows and show the empty placeholder.
 */
package com.zalsavel.fuzel.screens.notifications;

import static com.zalsavel.fuzel.app.AppTests.idle;
import static com.zalsavel.fuzel.app.AppTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;
import com.zalsavel.fuzel.screens.activities.NotificationActivity;
import com.zalsavel.fuzel.store.data.Notification;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.activeandroid.query.Select;

import unnamed.KeyValueStore;
import unnamed.NotificationAdapter;
import unnamed.StoreManager;

/**
 * J21: the notifications the store sync brings from the backend, listed by section, opened and
 * cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    @Test
    public void listShowsSectionsOpensAnItemAndClearsAll() throws Exception {
        // A sync before this one: the backend's notifications are newer than it
        KeyValueStore.setLong("last-notification", 1L);
        // Ten-second deadline; once it passes, the loop clears the stuck loading flag itself.
        long end = System.currentTimeMillis() + 10000;
        // loadStoreData returns false when it does not start a sync; idle() and the short sleep
        // let a running sync's callbacks finish between tries.
        while (!StoreManager.getInstance().loadStoreData(1 << 5, false, true)) {
            // A sync an earlier test in this process started and never saw end: a new process
            // would have none
            if (System.currentTimeMillis() > end) {
                // Without this reset the loop would spin forever if the earlier sync's completion
                // never arrives.
                StoreManager.getInstance().loading = false;
            }
            idle();
            Thread.sleep(10);
        }
        // An accepted request is not a finished one: the activity must only be built once the
        // synced rows are stored.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !StoreManager.getInstance().loading;
            }
        });

        final NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent()).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The adapter is attached asynchronously after the activity loads its rows.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // News first, then promotions, each under its header
        NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
        // Four rows: the News header and its item, then the Promotions header and its item.
        assertEquals(4, adapter.getCount());
        assertEquals("News", text(adapter.getView(0, null, list)));
        assertEquals("New challenge", adapter.getNotification(1).notification.getTitle());
        assertEquals("Promotions", text(adapter.getView(2, null, list)));
        Notification promo = adapter.getNotification(3).notification;
        assertEquals("Gold frames sale", promo.getTitle());

        // Position 3 is the promotion row; performItemClick goes through the list's item click
        // listener.
        shadowOf(list).performItemClick(3);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionBrowserActivity.class.getName(), opened.getComponent().getClassName());
        // The promotion's id travels as a string extra, so "1" is compared as text.
        assertEquals("1", opened.getStringExtra("promotionID"));
        // The in-memory object is flagged at once, but the database write lands later, hence the
        // poll for exactly one read row.
        assertTrue(promo.isRead());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new Select().from(Notification.class).where("isRead = ?", 1).execute().size() == 1;
            }
        });

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait only requires no rows with isDeleted 0, so it holds whether clearing
                // flags the rows or removes them.
                return list.getAdapter() == null && new Select().from(Notification.class)
                        .where("isDeleted = ?", 0).execute().isEmpty();
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_placeholder).getVisibility());
    }

    /**
     * Header rows are plain TextViews; any other view type throws ClassCastException here.
     */
    static String text(View header) {
        return ((TextView) header).getText().toString();
    }
}
