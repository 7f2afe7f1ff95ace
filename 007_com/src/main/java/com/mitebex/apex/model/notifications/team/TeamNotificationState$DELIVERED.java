package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;

class TeamNotificationState$DELIVERED extends TeamNotificationState {

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        // A repeated delivered event is only logged. The children are not processed again.
        logDebug(LogMessages.ALREADY_DELIVERED);
    }
}
