package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

class TeamNotificationState$SUSPENDED extends TeamNotificationState {

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            createInCoverageEvent(notification, event);
            // Going out of coverage while suspended moves to CREATED_INACTIVE_SUSPEND.
            notification.setState(TeamNotificationState.CREATED_INACTIVE_SUSPEND);
        }

    }

    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        // A publish held during the suspension runs now. PROCESSING is set before generateChildren
        // so that a DELINKED set on a cycle is kept. Without a held publish, the state returns to
        // CREATED.
        if (notification.isPublishOnActivate()) {
            notification.setState(TeamNotificationState.PROCESSING);
            generateChildren(notification, event);
            notification.setPublishOnActivate(false);
        } else {
            notification.setState(TeamNotificationState.CREATED);
        }
    }

    public void processPublish(final TeamNotification notification, final NotificationEvent event) {
        // Only remembered while suspended. processResume publishes.
        notification.setPublishOnActivate(true);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}
