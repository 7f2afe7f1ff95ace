/*
 * Notification message listing the ids of delivered notifications. The constructor fixes the type
 * to DELIVER. The id list starts as an empty ArrayList that callers may fill directly.
 */
package com.mitebex.apex.component.communication.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the Notification Engine that the listed notifications have been delivered.
 * Deliver is NOT delink.
 */
public class DeliverNotificationsMessage extends DelayableNotificationMessage {
	private List<Long> notificationIds = new ArrayList<Long>();

	public DeliverNotificationsMessage() {
		super();
		setMessageType(EventMessageType.DELIVER);
	}

	public List<Long> getNotificationIds() {
		return notificationIds;
	}

	public void setNotificationIds(List<Long> notificationIds) {
		// Keeps the caller's list itself rather than a copy; null is accepted.
		this.notificationIds = notificationIds;
	}
}
