package com.zalsavel.fuzel.store.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * Local copy of a push or store notification, listed in NotificationFragment. Rows are never
 * removed: deleting one sets isDeleted and saves it.
 */
@Table(name = "Notification")
public class Notification extends Model {

    /**
     * The PFNotification this row was imported from; null for notifications made on the device.
     */
    @Column(name = "pfNotificationId")
    String pfNotificationId;

    /**
     * "PROMO", "STORE", "URL" or another push type; NotificationFragment groups by it.
     */
    @Column(name = "type")
    String type;

    @Column(name = "title")
    String title;

    @Column(name = "content")
    String content;

    /**
     * The link DeepLinkRouter opens when the notification is tapped; may be empty.
     */
    @Column(name = "action")
    String action;

    @Column(name = "isRead")
    boolean isRead;

    @Column(name = "isDeleted")
    boolean isDeleted;

    @Column(name = "createdAt")
    Date createdAt;

    @Column(name = "updateAt")
    Date updateAt;

    public Notification() {
        super();
    }

    /**
     * A new unread notification, created and updated now; an import then sets the server's dates.
     */
    public Notification(String type, String title, String content, String action) {
        super();
        this.type = type;
        this.title = title;
        this.content = content;
        this.action = action;
        this.createdAt = new Date();
        this.updateAt = this.createdAt;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getAction() {
        return action;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        this.isRead = read;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    public void setPFNotificationId(String pfNotificationId) {
        this.pfNotificationId = pfNotificationId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }
}
