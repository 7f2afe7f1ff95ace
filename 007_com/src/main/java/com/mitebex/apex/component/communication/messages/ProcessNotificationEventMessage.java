/*
 * Plain data message describing one notification event: its id, status, origin notification,
 * target notification ids, commodity payload, coverage date and custom fields. Callers fill it
 * through setters; the only logic is the lazily created target id set, which
 * addTargetNotificationId fills through its getter.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ProcessNotificationEventMessage extends MessageBusMessageImpl {

    private long eventId;

    /**
     * Starts as an empty commodity so callers can add data without creating one, though the setter
     * may replace it, including with null.
     */
    private NotificationCommodity notificationCommodity = new NotificationCommodity();

    private long originNotificationId;

    /**
     * Null until first read; getTargetNotificationIds then creates an empty HashSet, so repeated
     * ids are stored once and insertion order is not kept.
     */
    private Set<Long> targetNotificationIds;

    private NotificationEventStatus status;

    /**
     * False by default; being transient, Java serialization does not carry it, so a deserialized
     * copy reads false.
     */
    private transient boolean isImmediatePost = false;
    
    private Date inCoverageDate;

	private String customFields;

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public NotificationCommodity getNotificationCommodity() {
        return notificationCommodity;
    }

    public void setNotificationCommodity(NotificationCommodity notificationCommodity) {
        this.notificationCommodity = notificationCommodity;
    }

    public long getOriginNotificationId() {
        return originNotificationId;
    }

    public void setOriginNotificationId(long originNotificationId) {
        this.originNotificationId = originNotificationId;
    }

    public NotificationEventStatus getStatus() {
        return status;
    }

    public void setStatus(NotificationEventStatus status) {
        this.status = status;
    }

    public void addTargetNotificationId(Long targetNotificationId) {
        getTargetNotificationIds().add(targetNotificationId);
    }

    public Set<Long> getTargetNotificationIds() {
        if (targetNotificationIds == null) {
            targetNotificationIds = new HashSet<Long>();
        }
        return targetNotificationIds;
    }

    /**
     * Stores the set as given; passing null makes the next read start a fresh empty set.
     */
    public void setTargetNotificationIds(Set<Long> targetNotificationIds) {
        this.targetNotificationIds = targetNotificationIds;
    }

    public boolean isImmediatePost() {
        return isImmediatePost;
    }

    public void setIsImmediatePost(boolean isImmediatePost) {
        this.isImmediatePost = isImmediatePost;
    }

	public void setInCoverageDate(Date today)
	{
		this.inCoverageDate = today;
		
	}

	public Date getInCoverageDate() 
	{
		return this.inCoverageDate;
		
	}

	public void setCustomFields(String customFields) {
		this.customFields = customFields;
		
	}

	public String getCustomFields() {
		return this.customFields;
	}

}
