/*
 * Fixed set of notification variable keys, grouped by device, person, team, group, recipient,
 * device response and responder.
 */
package com.mitebex.apex.model.notifications;

public enum NotificationVariable {
	NOTIFICATION_KEY, DEVICE_TARGET, DEVICE_ID, DEVICE_NOTIFICATION_ID, FAILURE_TYPE, LIVE_NOTIFICATION_ID, // Device
	PERSON_TARGET, PERSON_ID, PERSON_NOTIFICATION_ID,  // Person
	TEAM_TARGET, TEAM_ID, TEAM_NOTIFICATION_ID, TEAM_NOTIFICATION_IDS,// Team
	GROUP_TARGET, GROUP_ID, GROUP_NOTIFICATION_ID, // Group
	RECIPIENT_TARGET, RECIPIENT_ID, RECIPIENT_NOTIFICATION_ID, // Recipient
	RESPONSE_EVENT, REPLY, MESSAGE, DEVICECLASSIFICATION, TIMESTAMP, // Device Response
	RESPONDER_ID, RESPONDER_TARGET, RESPONDER_SOURCE_NOTIFICATION_ID, RESPONDER_TARGET_FULLNAME; // Responder

	/**
	 * Keys render in lowercase, so PERSON_ID prints as person_id.
	 */
	public String toString() {
		return name().toLowerCase();
	}
}
