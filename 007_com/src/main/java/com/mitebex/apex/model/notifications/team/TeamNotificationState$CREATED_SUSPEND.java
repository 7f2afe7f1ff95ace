package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

/**
 * State for a created team notification that is suspended.
 */
class TeamNotificationState$CREATED_SUSPEND extends TeamNotificationState {

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();

        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            createInCoverageEvent(notification, event);
            // Going out of coverage while suspended moves to INACTIVE_SUSPEND.
            notification.setState(TeamNotificationState.INACTIVE_SUSPEND);
        }
    }

    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        // Children get the resume event before the state changes. An escalation held while
        // suspended then runs once, and its flag is cleared.
        processChildren(notification, event);
        notification.setState(TeamNotificationState.PROCESSING);
        if (notification.isEscalateOnActivate()) {
            notification.escalateMemberNotifications(event);
            notification.setEscalateOnActivate(false);
        }
    }

    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        // Escalation is only remembered while suspended. processResume carries it out.
        notification.setEscalateOnActivate(true);
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        // Delivery results from children still update the team's status and reach the parent while
        // suspended.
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
