/*
 * A delayed message asking for notifications to be generated for an event. It is tagged NOTIFY and
 * falls due at the given target date.
 */
package com.mitebex.apex.component.communication.messages;

import java.util.Date;

public class GenerateNotificationsMessage extends DelayableNotificationMessage {
		
	private long sourceNotificationId;
	
	public GenerateNotificationsMessage(long eventId, long sourceNotificationId, Date targetDate) {
		setEventId(eventId);
		setMessageType(EventMessageType.NOTIFY);
		setSourceNotificationId(sourceNotificationId);
		setTargetDate(targetDate);
	}
	
	public long getSourceNotificationId() {
		return sourceNotificationId;
	}
	
	/**
	 * Private, so the source notification id is fixed once the message is constructed.
	 */
	private void setSourceNotificationId(long sourceNotificationId) {
		this.sourceNotificationId = sourceNotificationId;
	}
	
}
