/*
 * Wraps one notification-list row, either a Notification or a header string. Each constructor sets
 * type to match its payload and leaves the other payload field null.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.Notification;

public final class NotificationItem {

    public enum ItemType {
        HEADER,
        CONTENT
    }

    public Notification notification;
    String header;

    ItemType type;

    public NotificationItem(Notification notification) {
        type = ItemType.CONTENT;
        this.notification = notification;
    }

    public NotificationItem(String header) {
        type = ItemType.HEADER;
        this.header = header;
    }
}
