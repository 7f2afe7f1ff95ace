package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.model.notifications.NotificationEvent;

/**
 * Active state: delivery, response and device events go to the process broker. Delivery success
 * and failure are dropped unless the notification handles delivery events.
 */
class SourceNotificationState$PROCESSING extends SourceNotificationState {
    private SourceNotificationState$PROCESSING(){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this); }

    public void processReceivedResponse(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processSuccessfulDelivery(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeliveryFailure(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeviceRead(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeviceDelivered(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeviceAttemptFailure(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    /**
     * A repeated publish publishes the children again and posts a fresh set of batches.
     */
    public void processPublish(SourceNotification notification, NotificationEvent event) {
      notification.setState(PROCESSING);
      generateChildren(notification, event);
    }

    // used by SourceNotificationState to create the shared instance
    SourceNotificationState$PROCESSING(SourceNotificationState$PROCESSING processing){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractBeanConfigurerAspect$1$6b4509ab((Object) this); }
}
