package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

class TeamNotificationState$CREATED extends TeamNotificationState {

    public void processPublish(final TeamNotification notification, final NotificationEvent event) {
        // PROCESSING is set before generateChildren, which may replace it with DELINKED when a
        // cycle is found. The reverse order would undo that.
        notification.setState(TeamNotificationState.PROCESSING);
        generateChildren(notification, event);
    }

    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        notification.setState(TeamNotificationState.CREATED_SUSPEND);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            createInCoverageEvent(notification, event);
            // Out of coverage before publishing. CREATED_INACTIVE holds any later publish until
            // coverage returns.
            notification.setState(TeamNotificationState.CREATED_INACTIVE);
        }
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}
