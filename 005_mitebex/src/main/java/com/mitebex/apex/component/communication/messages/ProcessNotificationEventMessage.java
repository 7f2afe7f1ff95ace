/*
 * Holds what is needed to handle a notification event: its status, the event and origin
 * notification ids, a set of target notification ids, an in-coverage date, custom fields held as
 * one string, and a notification commodity. It defines no routing score. Its only logic is
 * creating the target set on first use.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ProcessNotificationEventMessage extends MessageBusMessageImpl {

	private NotificationEventStatus status;
	
	/**
	 * Created with the message, so the getter returns non-null unless setNotificationCommodity is
	 * passed null.
	 */
	private NotificationCommodity notificationCommodity = new NotificationCommodity();
	
	private long originNotificationId;
	
	/**
	 * A set, so adding the same id twice keeps a single entry.
	 */
	private Set<Long> targetNotificationIds;
	
	private long eventId;
	
	/**
	 * Transient, so Java serialization leaves this flag out.
	 */
	private transient boolean isImmediatePost = false;
	
	/**
	 * Unlike DelayableNotificationMessage, no default is filled in; the getter returns null until
	 * a date is set.
	 */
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

	public void setNotificationCommodity(
			NotificationCommodity notificationCommodity) {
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
		// Also covers a null passed to setTargetNotificationIds: the next read replaces it with an
		// empty set.
		if (targetNotificationIds == null) {
			targetNotificationIds = new HashSet<Long>();
		}
		return targetNotificationIds;
	}
	
	public void setTargetNotificationIds(Set<Long> targetNotificationIds) {
		// The given set is stored as is, so later changes to it through either reference show up
		// in both.
		this.targetNotificationIds = targetNotificationIds;
	}

	public boolean isImmediatePost() {
		return isImmediatePost;
	}

	public void setIsImmediatePost(boolean isImmediatePost) {
		this.isImmediatePost = isImmediatePost;
	}
		
	public void setInCoverageDate(Date inCoverageDate) {
		this.inCoverageDate = inCoverageDate;
	}
	
	public Date getInCoverageDate() {
		return inCoverageDate;
	}

	public void setCustomFields(String customFields) {
		this.customFields = customFields;
	}

	public String getCustomFields() {
		return customFields;
	}
}
