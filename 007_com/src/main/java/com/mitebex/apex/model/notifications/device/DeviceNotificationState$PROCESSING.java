/*
 * Handles events for a published notification whose children are being delivered. Loss of coverage
 * moves it to INACTIVE and sends a SUSPEND event to the children. Suspend, delivery, response and
 * device-level reports are routed to the children, the parent or the source notification. A
 * delivery failure republishes the notification: if nothing new is published it is marked failed
 * and moved to DELIVERED or DELINKED, and otherwise each new child live notification gets its own
 * PUBLISH event. A provider delivery completes the notification once every child reports
 * delivered.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

class DeviceNotificationState$PROCESSING  extends DeviceNotificationState {

    public void processCheckCoverage(DeviceNotification notification,NotificationEvent event) {
        DeviceNotification temp = notification;
        // With the device active, an out-of-coverage event is recorded and, unless z is set,
        // nothing else changes.
        if(temp.getDevice().isActive(new Date())) {
            createOutOfCoverageEvent(notification,event);
            temp = notification;
            if(!z) return;
        }

        createInCoverageEvent(notification,event);

        // The state becomes INACTIVE before the children receive the SUSPEND event.
        temp.setState(INACTIVE);
        NotificationFactory factory = event.getContext().getNotificationFactory();
        NotificationEvent devEvent = factory.createNotificationEvent(temp,temp,event.getContext(),
                NotificationEventStatus.SUSPEND,new Date());
        // The in-coverage date is copied from the incoming event so the children receive the same
        // date.
        devEvent.setInCoverageDate(event.getInCoverageDate());
        processChildren(temp,devEvent);
    }

    public void processSuspend(DeviceNotification notification,NotificationEvent event) {
        notification.setState(SUSPENDED);

        // On a suspend, the children are processed only when the source notification does not
        // allow out-of-coverage notifications; otherwise only the state changes.
        if(!notification.getSourceNotification().isAllowOutOfCoverageNotifications())
            processChildren(notification,event);
    }

    public void processDelivered(DeviceNotification notification,NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(DELIVERED);
        processChildren(notification,event);
    }

    public void processReceivedResponse(DeviceNotification d,NotificationEvent event) {
        processReceivedResponseAndAudit(d, event);

        // A classification already in the event is kept, and only a missing one is filled in from
        // the device type.
        if(!event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString()))
            event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(),
                d.getDevice().getType_2().toString());

        d.setDeliveryStatus(DeliveryStatus.RESPONDED);
        sendEvent(d,event,d.getParent());
    }

    public void processDeliveryFailure(DeviceNotification notification,NotificationEvent event) {
        // publish returns the children created by this retry, and an empty set is treated as a
        // final failure.
        Set<Notification> children = notification.publish(event);

        if(children.isEmpty()) {
            event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
            notification.setDeliveryStatus(DeliveryStatus.FAILED);

            DeviceNotification temp = notification;
            // A voice device moves to DELIVERED first, while any other device goes straight to
            // DELINKED.
            if(temp.getDevice().getType_2().equals(DeviceType.VOICE)) {
                notification.setState(DELIVERED);

                temp = notification;
                if(z) temp.setState(DELINKED);
            } else  temp.setState(DELINKED);

            // Both the parent and the source notification are told of the failure.
            sendEvent(notification,event,notification.getParent());
            sendEvent(notification,event,notification.getSourceNotification());
            if(!z) return;
        }

        // When new children exist, only the source notification receives the failure event; the
        // parent does not.
        sendEvent(notification,event,notification.getSourceNotification());

        LiveNotification d;
        for (Notification child : children) {
            d = (LiveNotification) child;

            // Each child gets its own PUBLISH event carrying this notification's id as origin,
            // along with the incoming context and company name.
            NotificationEvent childEvent = new NotificationEventImpl();
            childEvent.setOriginNotificationID(notification.getId());
            childEvent.setTargetNotification(d);
            childEvent.setStatus(NotificationEventStatus.PUBLISH);
            childEvent.setContext(event.getContext());
            childEvent.setCompanyName(event.getCompanyName());

            // The child handles its publish at once, within this call.
            d.process(childEvent);

            if(z) break;
        }
    }

    public void processProviderDelivered(DeviceNotification notification,NotificationEvent event) {
        boolean deliver = true;

        Notification child;

        Iterator<Notification> iter = notification.getChildrenIterator();
        while(iter.hasNext() && deliver) {
            child = iter.next();
            // The & keeps deliver false once any child is undelivered, and the loop condition then
            // ends the scan; with no children it stays true.
            deliver = deliver & ((LiveNotification) child).isDelivered();
            if(z) break;
        }

        // If we've delivered all children, deliver notification
        if(deliver) {
            notification.setDelivered(true);
            notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);

            sendEvent(notification,event,notification.getParent());
        }
    }

    public void processDeviceDelivered(DeviceNotification d, NotificationEvent event) {
        // Only a voice device whose status is not already RESPONDED is marked DELIVERED, so a
        // recorded response is not overwritten.
        if(d.getDevice().getType_2().equals(DeviceType.VOICE)
                && !d.getDeliveryStatus().equals(DeliveryStatus.RESPONDED)) {
            d.setDeliveryStatus(DeliveryStatus.DELIVERED);
        }
        // The event goes to the source notification whatever the device type.
        sendEvent(d,event,d.getSourceNotification());
    }

    public void processDeviceAttemptFailure(DeviceNotification d,NotificationEvent event) {
        // Attempt failures are passed straight to the source notification, and the state is
        // unchanged.
        sendEvent(d,event,d.getSourceNotification());
    }

    public void processDeviceRead(DeviceNotification notification,NotificationEvent event) {
        sendEvent(notification,event,notification.getSourceNotification());
    }
}
