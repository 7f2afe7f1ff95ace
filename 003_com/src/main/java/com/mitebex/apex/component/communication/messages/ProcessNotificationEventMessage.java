/*
 * Carries one delivery event for a notification over the message bus: its status, a notification
 * commodity, the originating notification id, the target notification ids, the event id, an
 * in-coverage date and a custom fields string. Apart from the target id set, it is a plain holder
 * with getters and setters. The target id set is created lazily by its getter. The single-id and
 * add methods both go through that getter, so they never see a null set. The immediate-post flag
 * is transient and is not carried through serialization.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Indicates that the delivery of a Notification has started, finished,
 * progressed etc
 * 
 */
public class ProcessNotificationEventMessage
        extends MessageBusMessageImpl
{
    private NotificationEventStatus status;
    /**
     * Starts non-null so callers can fill it straight away, though setNotificationCommodity may
     * later replace it with null.
     */
    private NotificationCommodity notificationCommodity = new NotificationCommodity();
    private long originNotificationId;
    /**
     * Null until first read through getTargetNotificationIds, or whenever null is passed to
     * setTargetNotificationIds.
     */
    private Set<Long> targetNotificationIds;
    private long eventId;
    /**
     * Transient, so a deserialized copy always reads false, whatever the sender set.
     */
    private transient boolean isImmediatePost = false;
    private Date inCoverageDate;
    private String customFields;

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(long eventId)
    {
        this.eventId = eventId;
    }

    /**
     * Returns the message's notificationCommodity Commodity
     *
     * @return NotificationCommodity
     */
    public NotificationCommodity getNotificationCommodity()
    {
        return notificationCommodity;
    }

    /**
     * Sets the message's notificationCommodity Commodity
     *
     * @param notificationCommodity
     */
    public void setNotificationCommodity(NotificationCommodity notificationCommodity)
    {
        this.notificationCommodity = notificationCommodity;
    }

    public long getOriginNotificationId()
    {
        return originNotificationId;
    }

    public void setOriginNotificationId(long originNotificationId)
    {
        this.originNotificationId = originNotificationId;
    }

    /**
     * Gets the current delivery status of the notification
     * 
     * @return NotificationEventStatus
     */
    public NotificationEventStatus getStatus()
    {
        return status;
    }

    /**
     * Sets the current delivery status of the notification
     * 
     * @param status sets the current delivery status of the notification
     */
    public void setStatus(NotificationEventStatus status)
    {
        this.status = status;
    }

    /**
     * Adding an id already present leaves the set unchanged, since it is a HashSet.
     */
    public void addTargetNotificationId(Long targetNotificationId)
    {
        getTargetNotificationIds().add(targetNotificationId);
    }

    /**
     * Creates an empty HashSet on first use and returns the live set, so changes made by callers
     * go straight into the message.
     */
    public Set<Long> getTargetNotificationIds()
    {
        if(targetNotificationIds == null)
        {
            targetNotificationIds = new HashSet<Long>();
        }
        return targetNotificationIds;
    }
    
    /**
     * Stores the given set itself; passing null makes the next get create a fresh empty set.
     */
    public void setTargetNotificationIds(Set<Long> targetNotificationIds)
    {
        this.targetNotificationIds = targetNotificationIds;
    }

    /**
     * Replaces every existing target with the one id; for example, targets {4, 7} followed by this
     * call with 9 become {9}.
     */
    public void setTargetNotificationId(Long targetNotificationId)
    {
        getTargetNotificationIds().clear();
        addTargetNotificationId(targetNotificationId);
    }

    public boolean isImmediatePost()
    {
        return isImmediatePost;
    }

    public void setIsImmediatePost(boolean isImmediatePost)
    {
        this.isImmediatePost = isImmediatePost;
    }
    
    public void setInCoverageDate(Date inCoverageDate)
    {
        this.inCoverageDate = inCoverageDate;
    }

    public Date getInCoverageDate()
    {
        return inCoverageDate;
    }
    
    public void setCustomFields(String customFields)
    {
         this.customFields = customFields;
    }

    public String getCustomFields()
    {
        return customFields;
    }
}
