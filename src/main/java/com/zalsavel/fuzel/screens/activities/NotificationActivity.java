package com.zalsavel.fuzel.screens.activities;

import android.os.Bundle;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.receiver.PushReceiver;
import com.zalsavel.fuzel.screens.fragments.NotificationFragment;

/**
 * Shows the in-app notifications list (NotificationFragment) under a toolbar with a back arrow.
 * The push summary opens it with MainActivity beneath.
 */
public class NotificationActivity extends BaseNABActivity {

    NotificationFragment notificationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ab_title_notifications);
        // The pushes the summary counted are seen here; the next summary counts from zero.
        PushReceiver.clearNotifications();

        // After a restore the framework has already re-added the fragment.
        if (savedInstanceState == null) {
            notificationFragment = NotificationFragment.newInstance();
            addFragment(notificationFragment, "NotificationFragment");
        } else {
            notificationFragment = (NotificationFragment) findFragmentByTag("NotificationFragment");
        }
    }

    @Override
    protected final boolean isToolbarVisible() {
        return true;
    }
}
