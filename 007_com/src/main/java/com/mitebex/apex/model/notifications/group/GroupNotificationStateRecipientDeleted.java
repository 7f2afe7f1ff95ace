package com.mitebex.apex.model.notifications.group;

/**
 * Uses the default handling for every event.
 */
class GroupNotificationStateRecipientDeleted extends GroupNotificationState {
    /**
     * Package-private constructor; the only instance is GroupNotificationState.RECIPIENT_DELETED.
     */
    GroupNotificationStateRecipientDeleted() {
	}

}
