package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

/**
 * State for a created team notification that is suspended and outside of its coverage timeframe.
 */
class TeamNotificationState$CREATED_INACTIVE_SUSPEND extends TeamNotificationState {

    /**
     *  Setting publish on activate to true anyway.
     */
    public void processPublish(final TeamNotification notification, final NotificationEvent event) {

        // The held publish survives the suspension and is acted on later by CREATED_INACTIVE or
        // SUSPENDED.
        notification.setPublishOnActivate(true);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();

        if (notification.getTimeframe().isActive(now)) {
            createOutOfCoverageEvent(notification, event);
            // Coverage is back but the suspension stays, so only the coverage half of the state
            // changes.
            notification.setState(TeamNotificationState.CREATED_SUSPEND);
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    /**
     * On resume the notification proceeds to the created inactive state.
     */
    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        // Resume leaves it out of coverage. A later coverage check decides whether to publish.
        notification.setState(CREATED_INACTIVE);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}
