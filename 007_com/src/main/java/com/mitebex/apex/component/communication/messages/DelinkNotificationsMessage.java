/*
 * Notification message listing the ids of queued notifications to be removed. The constructor
 * fixes the message type to DELINK. The id list starts as an empty ArrayList that callers may fill
 * directly.
 */
package com.mitebex.apex.component.communication.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the Notification Engine to remove the listed notifications from the queue.
 * Delink is NOT delivery.
 */
public class DelinkNotificationsMessage extends DelayableNotificationMessage {
	private List<Long> notificationIds = new ArrayList<Long>();

	public DelinkNotificationsMessage() {
		super();
		setMessageType(EventMessageType.DELINK);
	}

	public List<Long> getNotificationIds() {
		return notificationIds;
	}

	public void setNotificationIds(List<Long> notificationIds) {
		// Stores the given list itself, not a copy, so later changes the caller makes show up
		// here; null is accepted.
		this.notificationIds = notificationIds;
	}
}
