package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

/**
 * State for a created team notification that is outside of its coverage timeframe.
 */
class TeamNotificationState$CREATED_INACTIVE extends TeamNotificationState {

    public void processPublish(final TeamNotification notification, final NotificationEvent event) {

        // Publishing waits for coverage. The next CHECK_COVERAGE that finds the timeframe active
        // acts on this flag and clears it.
        notification.setPublishOnActivate(true);
    }

    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        notification.setState(TeamNotificationState.CREATED_SUSPEND);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();

        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            // Create an out of coverage event.
            createOutOfCoverageEvent(notification, event);
            // Change state.
            if (notification.isPublishOnActivate()) {
                // PROCESSING is set before generateChildren so that a DELINKED set on a cycle is
                // kept. The flag is cleared only afterwards.
                notification.setState(TeamNotificationState.PROCESSING);
                generateChildren(notification, event);
                notification.setPublishOnActivate(false);
            } else {
                notification.setState(TeamNotificationState.CREATED);
            }
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}
