/*
 * Delayable notification message of type REQUEUE that carries a notification id and a target date.
 * It also records the source notification id and, when one is given, a recipient target name.
 */
package com.mitebex.apex.component.communication.messages;

import java.util.Date;

public class RequeueNotificationMessage extends DelayableNotificationMessage {
	private String recipientTargetName;
	private long sourceNotificationId;

	public RequeueNotificationMessage(long notificationID, long sourceId, String name, Date date) {
		super();
		setEventId(notificationID);
		setMessageType(EventMessageType.REQUEUE);
		setTargetDate(date);
		setSourceNotificationId(sourceId);
		
		// A null name leaves recipientTargetName unset, so it stays null by default.
		if (name != null) {
			setRecipientTargetName(name);
		}
	}

	public String getRecipientTargetName() {
		return recipientTargetName;
	}

	public void setRecipientTargetName(String recipientTargetName) {
		this.recipientTargetName = recipientTargetName;
	}
	

	public long getSourceNotificationId() {
		return sourceNotificationId;
	}

	public void setSourceNotificationId(long sourceNotificationId) {
		this.sourceNotificationId = sourceNotificationId;
	}
}
