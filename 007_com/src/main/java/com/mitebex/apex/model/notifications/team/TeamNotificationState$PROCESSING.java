package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

class TeamNotificationState$PROCESSING extends TeamNotificationState {

    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        // Escalates at once, unlike the inactive and suspended states, which only set a flag.
        notification.escalateMemberNotifications(event);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            createInCoverageEvent(notification, event);
            // Going out of coverage suspends the children with a new SUSPEND event. That event
            // carries the in-coverage date from the incoming CHECK_COVERAGE event.
            notification.setState(TeamNotificationState.INACTIVE);

            final NotificationEvent suspendEvent = event.getContext().getNotificationFactory()
                    .createNotificationEvent(notification, notification, event.getContext(), NotificationEventStatus.SUSPEND, new Date());
            suspendEvent.setInCoverageDate(event.getInCoverageDate());
            processChildren(notification, suspendEvent);
        }
    }

    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        notification.setState(TeamNotificationState.SUSPENDED);
        // The state changes before the incoming event is passed to each child.
        processChildren(notification, event);
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        // The team's delivery status is updated before the event goes to the parent.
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
