package com.mitebex.apex.model.notifications.group;

/**
 * Uses the default handling for every event.
 */
class GroupNotificationStateDelinked extends GroupNotificationState {
    /**
     * Package-private constructor; the only instance is GroupNotificationState.DELINKED.
     */
    GroupNotificationStateDelinked() {
	}

}
