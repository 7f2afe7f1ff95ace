package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

/**
 * State of the team notification when it is inactive outside of coverage timeframe.
 */
class TeamNotificationState$INACTIVE extends TeamNotificationState {

    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        // Escalation waits until coverage returns. processCheckCoverage then runs it once and
        // clears the flag.
        notification.setEscalateOnActivate(true);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
            // Children receive a new RESUME event built for this notification, not the incoming
            // CHECK_COVERAGE event.
            final NotificationEvent sendEvent = event.getContext().getNotificationFactory().createNotificationEvent(notification,
                    notification, event.getContext(), NotificationEventStatus.RESUME, new Date());
            processChildren(notification, sendEvent);
            // PROCESSING is set only after the children have been resumed. The held escalation
            // then uses the incoming event.
            notification.setState(TeamNotificationState.PROCESSING);
            if (notification.isEscalateOnActivate()) {
                notification.escalateMemberNotifications(event);
                notification.setEscalateOnActivate(false);
            }
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        // Suspending while out of coverage keeps both conditions in INACTIVE_SUSPEND.
        notification.setState(TeamNotificationState.INACTIVE_SUSPEND);
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        // Results from children are still recorded and passed to the parent while out of coverage.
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
