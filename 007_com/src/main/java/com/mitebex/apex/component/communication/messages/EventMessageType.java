package com.mitebex.apex.component.communication.messages;

/**
 * Kind of a DelayableNotificationMessage: tells the notification engine what to do with the
 * notifications the message names.
 */
public enum EventMessageType {
	/** generate the notifications of an event */
	NOTIFY,
	/** remove notifications from the queue */
	DELINK,
	/** notifications have been delivered */
	DELIVER,
	/** queue a notification again */
	REQUEUE
}
