package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

/**
 * Suspended and out of coverage. Each condition is cleared separately, by a resume or by a
 * coverage check.
 */
class TeamNotificationState$INACTIVE_SUSPEND extends TeamNotificationState {

    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        // Held until the notification is processing again, when INACTIVE or CREATED_SUSPEND runs
        // it.
        notification.setEscalateOnActivate(true);
    }

    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        // Resume leaves it out of coverage. Children are resumed only when a later coverage check
        // finds the timeframe active.
        notification.setState(TeamNotificationState.INACTIVE);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
            // Coverage is back but the suspension stays, so the children are left as they are.
            notification.setState(TeamNotificationState.SUSPENDED);
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processReceivedResponse(final TeamNotification notification, final NotificationEvent event) {
        processResponse(notification, event);
    }

    public void processSuccessfulDelivery(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}
