/*
 * Keeps an in-memory list of visible notifications and persists changes through background tasks.
 * loadNotifications fills the shared list from the ActiveAndroid database (non-deleted rows,
 * newest first) and marks it loaded; addNotification edits that list, if it is loaded, before
 * queuing a save. importPfNotifications copies remote PFNotification records into local rows,
 * skipping ids already stored, and records the newest imported creation time in KeyValueStore.
 * Deletion is soft: the tasks set the deleted flag and save rather than removing rows.
 */
package unnamed;

import android.database.Cursor;
import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.store.data.Notification;
import com.zalsavel.fuzel.store.data.PFNotification;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationStore
{
	private NotificationStore()
	{
	}

	/**
	 * Double-checked locking creates the single instance on the first call; later calls return the
	 * cached one.
	 */
	public static NotificationStore getInstance()
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
					instance = new NotificationStore();
			}
		}
		return instance;
	}

	public final void loadNotifications()
	{
		// Replaces the list with non-deleted notifications sorted by update time, then creation
		// time, both descending, so index 0 is the newest.
		notifications = new Select().from(Notification.class).where("isDeleted = ?", 0).orderBy("updateAt DESC, createdAt DESC").execute();
		loaded = true;
	}

	/** Imports PFNotifications into local Notifications. */
	static void importPfNotifications(List<PFNotification> pfNotifications) throws JSONException
	{
		Date maxCreatedAt = null;
		for (PFNotification pfn : pfNotifications)
		{
			// check if we have that pfn in local db
			String[] args = new String[] { String.valueOf(pfn.getObjectId()) };
			// Counts local rows already linked to this PFNotification's object id; a count of zero
			// means it has not been imported yet.
			Cursor cursor = Cache.openDatabase().rawQuery("SELECT COUNT(*) FROM Notification WHERE pfNotificationId = ?", args);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();

			// if not, import it
			if (count <= 0)
			{
				String payloadMsg = pfn.getMessage();
				JSONObject payload = pfn.getPayload();
				String alert;
				// Payloads with an aps object take the alert from it; others must carry a
				// top-level title, or getString throws JSONException, which stops the remaining
				// records and skips the timestamp save.
				if (payload.has("aps"))
					alert = payload.getJSONObject("aps").getString("alert");
				else
					alert = payload.getString("title");
				JSONObject dataObj = payload.getJSONObject("data");
				// data.extra is required for every type, even types that never read it.
				JSONObject extraObj = dataObj.getJSONObject("extra");
				String type = dataObj.getString("type");
				String action = "";
				if (type.equals("URL"))
				{
					action = extraObj.getString("url");
				}
				else if (type.equals("PROMO"))
				{
					action = "mhtcl://promotion?promotionID=" + extraObj.getString("pid");
				}
				Notification notification = new Notification(type, alert, payloadMsg, action);
				notification.setPFNotificationId(pfn.getObjectId());
				notification.setCreatedAt(pfn.getCreatedAt());
				notification.setUpdateAt(pfn.getUpdatedAt());
				notification.save();

				// keep track of maximum created-date
				if (maxCreatedAt == null || notification.getCreatedAt().compareTo(maxCreatedAt) > 0)
					maxCreatedAt = notification.getCreatedAt();
			}
		}

		// save latest timestamp
		if (maxCreatedAt != null)
		{
			// Runs only if at least one record was imported, so the stored value is the newest
			// creation time in this batch, in milliseconds.
			KeyValueStore.setLong("last-notification", maxCreatedAt.getTime());
			Crashlytics.log(Log.DEBUG, "NotificationManager", "Latest notification timestamp: " + maxCreatedAt.toString());
		}
	}

	public final void addNotification(Notification notification)
	{
		// remove old notification with the same action
		if (notifications != null)
		{
			Notification oldNotification = null;

			// Finds the first loaded notification with an equal action; getAction must not return
			// null for any listed item.
			for (Notification n : notifications)
				if (n.getAction().equals(notification.getAction()))
				{
					oldNotification = n;
					break;
				}

			if (oldNotification != null)
			{
				notifications.remove(oldNotification);
				// The replaced entry leaves the list at once but is soft-deleted in the database
				// on a background task.
				new DeleteNotificationTask().executeCompat(new Notification[] { oldNotification });
			}

			// Prepending keeps the list newest-first, matching the order from loadNotifications.
			notifications.add(0, notification);  // add new notification
		}
		// Saving happens even when the list was never loaded, so the row is persisted either way.
		saveNotification(notification);
	}

	/** Saves a notification asynchronously. */
	public static void saveNotification(Notification notification)
	{
		new SaveNotificationTask().executeCompat(new Notification[] { notification });
	}

	/**
	 * Null until loadNotifications runs; addNotification only edits it when it is non-null.
	 */
	public List<Notification> notifications;
	boolean loaded;

	static final class DeleteNotificationTask extends ContextAsyncTask
	{
		public DeleteNotificationTask()
		{
			super(null);
		}

		@Override
		public Object runInBackground(Object... args) throws Exception
		{
			Notification notification = (Notification) args[0];
			// Marks rather than removes the row, so loadNotifications filters it out through
			// isDeleted.
			notification.setDeleted(true);
			notification.save();
			return notification;
		}
	}

	static final class SaveNotificationTask extends ContextAsyncTask
	{
		public SaveNotificationTask()
		{
			super(null);
		}

		@Override
		public Object runInBackground(Object... args) throws Exception
		{
			Notification notification = (Notification) args[0];
			notification.save();
			return notification;
		}
	}

	static final class DeleteStoreNotificationsTask extends ContextAsyncTask
	{
		public DeleteStoreNotificationsTask()
		{
			super(null);
		}

		@Override
		public Object runInBackground(Object... args) throws Exception
		{
			// Soft-deletes STORE notifications in the database; the shared in-memory list is not
			// touched.
			List<Notification> notifications = new Select().from(Notification.class).where("isDeleted = ?", 0).where("type = ?", "STORE").execute();
			for (Notification notification : notifications)
			{
				notification.setDeleted(true);
				notification.save();
			}
			return null;
		}
	}

	public static final class DeleteAllNotificationsTask extends ContextAsyncTask
	{
		public DeleteAllNotificationsTask()
		{
			super(null);
		}

		@Override
		public Object runInBackground(Object... args) throws Exception
		{
			// Soft-deletes every non-deleted notification; the in-memory list keeps its entries
			// until loadNotifications runs again.
			List<Notification> notifications = new Select().from(Notification.class).where("isDeleted = ?", 0).execute();
			for (Notification notification : notifications)
			{
				notification.setDeleted(true);
				notification.save();
			}
			return null;
		}
	}
	
	private static NotificationStore instance;
	private static final Object lock = new Object();
}
