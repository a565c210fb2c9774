/*
 * Carries a list of notification beans together with a boolean flag, both read and written through
 * plain accessors. The list stays null until setNotifications is called, because neither
 * constructor sets it.
 */
package com.zalnotec.iceberg.events;

import com.zalnotec.iceberg.net.requestor.beans.NotificationsJsonObject;

import java.util.List;

public class NotificationUpdateEvent {
    private List<NotificationsJsonObject.Notification> notifications;
    private boolean requiresUpdate; // manually update data

    /**
     * Same as calling the boolean constructor with false.
     */
    public NotificationUpdateEvent() {
        requiresUpdate = false;
    }

    public NotificationUpdateEvent(boolean requiresUpdate) {
        this.requiresUpdate = requiresUpdate;
    }

    public List<NotificationsJsonObject.Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<NotificationsJsonObject.Notification> notifications) {
        this.notifications = notifications;
    }


    public boolean isRequiresUpdate() {
        return requiresUpdate;
    }

    public void setRequiresUpdate(boolean requiresUpdate) {
        this.requiresUpdate = requiresUpdate;
    }
}
