package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.model.notifications.NotificationEvent;

/**
 * Initial state: only publish is handled here; every other event only logs a warning.
 */
class SourceNotificationState$CREATED extends SourceNotificationState {
    private SourceNotificationState$CREATED(){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this); }

    public void processPublish(SourceNotification notification, NotificationEvent event) {
      // Moves to PROCESSING before the children are published, so later events for this
      // notification go to PROCESSING's handlers.
      notification.setState(PROCESSING);
      generateChildren(notification, event);
    }

    // used by SourceNotificationState to create the shared instance
    SourceNotificationState$CREATED(SourceNotificationState$CREATED created){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this); }
}
