/*
 * Job of type Notification whose entries can be added as an id with its content, or taken from an
 * existing LiveNotification.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.Map;

/**
 * Job holding notifications, added through
 * {@link #addNotification(long, Map) addNotification(long, Map)} or
 * {@link #addNotification(LiveNotification) addNotification(LiveNotification)}.
 */
public class NotificationJob extends AbstractJob
{
    public NotificationJob()
    {
        super(JobType.Notification);
    }

    public void addNotification(long notificationID, Map<String, CommodityField> transientContent)
    {
        super.addNotification(notificationID, transientContent);
    }
    
    public void addNotification(LiveNotification notification)
    {
        ensureValidParameter(notification);
        // Copies the notification's own id and transient content into the job, so later calls to
        // getNotifications restore that same content.
        super.addNotification(notification.getId(), notification.getTransientContent());
    }

}
