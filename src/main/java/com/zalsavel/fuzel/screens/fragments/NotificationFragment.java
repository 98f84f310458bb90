/*
 * Shows the shared in-memory notifications grouped into news, promotion and store sections, each
 * headed by a title row, and opens a tapped notification's action through the deep-link router.
 * Each load, on resume and after clearing, copies the shared list and passes it to
 * NotificationSectionLoader. The loader builds the rows in runInBackground and then, in onSuccess,
 * either installs a new adapter or shows the empty placeholder. The adapter field is the state
 * shared by the loader, the options menu and the click handler: the clear action is shown only
 * while that adapter holds rows.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.Notification;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContextAsyncTask;
import unnamed.DeepLinkRouter;
import unnamed.NotificationAdapter;
import unnamed.NotificationItem;
import unnamed.NotificationStore;

/**
 * Shows stored notifications as sections for news, promotions and store. Clearing the list and
 * tapping items both change the shared NotificationStore list.
 */
public class NotificationFragment extends BaseNABFragment implements AdapterView.OnItemClickListener {

    @Bind(R.id.list_view)
    ListView mListView;
    @Bind(R.id.empty_placeholder)
    View mEmptyPlaceHolder;
    /**
     * Assigned by the loader's onSuccess, and set to null there when a load yields no rows; the
     * menu reads it to decide whether clearing is offered.
     */
    private NotificationAdapter notificationAdapter;

    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, so the clear action could
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_notification, container, false);
        ButterKnife.bind(this, rootView);

        mListView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notifications, menu);
        // Hidden when there is no adapter or it is empty; onSuccess invalidates the menu after
        // each load so this check runs again.
        menu.findItem(R.id.action_clear).setVisible(notificationAdapter != null
                && notificationAdapter.getCount() > 0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                // Empties the in-memory list first and deletes stored notifications in a separate
                // task, so the reload that follows reads an empty list and shows the placeholder.
                NotificationStore nm = NotificationStore.getInstance();
                if (nm.notifications != null) {
                    nm.notifications.clear();
                }
                new NotificationStore.DeleteAllNotificationsTask().executeCompat(new Void[0]);
                loadNotifications();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNotifications();
    }

    private void loadNotifications() {
        // The matching hideLoading call is at the end of the loader's onSuccess.
        showLoading();
        List<Notification> notifications = NotificationStore.getInstance().notifications;
        if (notifications != null) {
            // The loader works on this copy, so clearing the shared list meanwhile does not change
            // what it sections; the elements are the same objects, which the identity check in
            // onItemClick relies on.
            notifications = new ArrayList<>(notifications);
        }

        // A null list is passed on as is; runInBackground treats it like an empty one.
        new NotificationSectionLoader(this).executeCompat(new List[]{notifications});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationItem item = notificationAdapter.getNotification(position);
        // Only unread items are changed, and only when the same object is still in the shared
        // list, so an item cleared since the load is not marked and saved again.
        if (item.notification.isRead() == false) {
            NotificationStore nm = NotificationStore.getInstance();
            Notification notification = item.notification;
            if (nm.notifications != null) {
                for (Notification n : nm.notifications) {
                    if (n == notification) {
                        notification.setRead(true);
                        NotificationStore.saveNotification(notification);
                        break;
                    }
                }
            }
            // Redraws the rows after the read flag may have changed.
            notificationAdapter.notifyDataSetChanged();
        }
        // The action opens whether or not the notification was already read.
        DeepLinkRouter.getInstance().open(getActivity(), item.notification.getAction());
    }

    static final class NotificationSectionLoader extends ContextAsyncTask {

        /**
         * Resolved in the constructor so runInBackground reads only these strings and its
         * parameter.
         */
        String promotionsTitle, newsTitle, storeTitle;

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            List<Notification> notifications = ((List[]) params)[0];

            // Null or empty input gives a null result, which onSuccess shows as the empty
            // placeholder.
            if (notifications == null || notifications.size() == 0) {
                return null;
            }

            List<NotificationItem> promotions = new ArrayList<>(),
                    news = new ArrayList<>(), store = new ArrayList<>(),
                    items = null;
            // Each section starts with its title row, so a section holds a notification only when
            // its size is above one.
            promotions.add(new NotificationItem(promotionsTitle));
            news.add(new NotificationItem(newsTitle));
            store.add(new NotificationItem(storeTitle));
            for (Notification item : notifications) {
                NotificationItem nitem = new NotificationItem(item);
                // Type PROMO goes to promotions, STORE to store, and any other type to news.
                if (item.getType().equals("PROMO")) {
                    promotions.add(nitem);
                } else if (item.getType().equals("STORE")) {
                    store.add(nitem);
                } else {
                    news.add(nitem);
                }
            }

            items = new ArrayList<>();
            // Sections are appended in the order news, promotions, store, and a section with no
            // notifications is left out together with its header. For example, one news item and
            // two PROMO items give five rows: the news header, the news item, the promotions
            // header and both promotions, with the store header dropped.
            if (news.size() > 1) {
                items.addAll(news);
            }
            if (promotions.size() > 1) {
                items.addAll(promotions);
            }
            if (store.size() > 1) {
                items.addAll(store);
            }

            return items;
        }

        @Override
        public final void onSuccess(Object result) {
            List<NotificationItem> notificationItems = (List<NotificationItem>) result;
            super.onSuccess(notificationItems);
            NotificationFragment fragment = (NotificationFragment) getContext();
            if (isContextAlive(fragment)) {
                return;
            }

            // A null or empty result shows the placeholder and clears the adapter instead.
            if (notificationItems != null && notificationItems.size() > 0) {
                fragment.notificationAdapter = new NotificationAdapter(fragment.getActivity(), notificationItems);
                fragment.mListView.setAdapter(fragment.notificationAdapter);
                fragment.mListView.setVisibility(View.VISIBLE);
                fragment.mEmptyPlaceHolder.setVisibility(View.GONE);
            } else {
                fragment.notificationAdapter = null;
                fragment.mListView.setAdapter(null);
                fragment.mListView.setVisibility(View.GONE);
                fragment.mEmptyPlaceHolder.setVisibility(View.VISIBLE);
            }
            // Makes onCreateOptionsMenu run again so the clear action matches the new adapter.
            fragment.getActivity().invalidateOptionsMenu();
            fragment.hideLoading();
        }

        public NotificationSectionLoader(NotificationFragment context) {
            super(context);
            promotionsTitle = context.getString(R.string.notification_section_promotions);
            newsTitle = context.getString(R.string.notification_section_news);
            storeTitle = context.getString(R.string.notification_section_store);
        }
    }
}
