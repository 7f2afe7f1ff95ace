/*
 * Handles events for a device notification that is still being processed, moving it to INACTIVE,
 * SUSPENDED, DELIVERED or DELINKED and passing events on to children, the parent or the source
 * notification. Coverage checks and suspends can cascade to child live notifications. A delivery
 * failure either re-publishes new children or, when none come back, ends the notification as
 * failed. Received responses mark the last attempted child as replied and report a RESPONDED
 * status upward. Device-level read, delivered and attempt-failure events go only to the source
 * notification.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

class DeviceNotificationState$PROCESSING extends DeviceNotificationState
{
    
    @Override
    public void processCheckCoverage(DeviceNotification notification, NotificationEvent event)
    {
        // An active device gets an out-of-coverage event; otherwise an in-coverage event is
        // created, the notification becomes INACTIVE and a new SUSPEND event is pushed to the
        // children.
        if (notification.getDevice().isActive(new Date()))
        {
            createOutOfCoverageEvent(notification, event);
        }
        else
        {
            createInCoverageEvent(notification, event);
            notification.setState(INACTIVE);
            
            NotificationEvent suspendEvent = event.getContext().getNotificationFactory().
                createNotificationEvent(notification, notification, event.getContext(), 
                NotificationEventStatus.SUSPEND, new Date());
            // Copies the incoming in-coverage date so the children's suspend event carries the
            // same date.
            suspendEvent.setInCoverageDate(event.getInCoverageDate());
            processChildren(notification, suspendEvent);
        }
    }
    
      
    @Override
    public void processSuspend(DeviceNotification notification, NotificationEvent event)
    {
        notification.setState(SUSPENDED);
        // The state changes to SUSPENDED in every case, but the suspend reaches the children only
        // when the source notification does not allow out-of-coverage notifications.
        if (!notification.getSourceNotification().isAllowOutOfCoverageNotifications())
        {
            processChildren(notification, event);
        }
    }
    

    @Override
    public void processDelivered(DeviceNotification notification, NotificationEvent event)
    {
        // Stored events for this notification are deleted before the state change and before the
        // event cascades to the children.
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(DELIVERED);
        processChildren(notification, event);
    }
    
      
    @Override
    public void processReceivedResponse(DeviceNotification notification, NotificationEvent event)
    {        
        // Cast requires the DeviceNotificationImpl implementation and fails with
        // ClassCastException otherwise. The reply flag is set only for a RECEIVED_RESPONSE event
        // that has a last attempted child.
        LiveNotification child = ((DeviceNotificationImpl) notification).getLastAttemptedLiveNotification();
        if (event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE && child != null)
        {
            child.setReplyReceived(true);
        }
        super.processReceivedResponseAndAudit(notification, event);
        
        // Added only when absent, so a classification already on the event is kept.
        if(!event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString()))
        {
            event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), notification.getDevice().getType_2().toString());
        }
        
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        sendEvent(notification, event, notification.getParent());
    }

        
    @Override
    public void processDeliveryFailure(DeviceNotification notification, NotificationEvent event)
    {
        // publish returns any newly created children; an empty set means there is nothing left to
        // try, and the notification ends as failed.
        Set<Notification> newChildren = notification.publish(event);
        if(newChildren.isEmpty())
        {
            event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
            notification.setDeliveryStatus(DeliveryStatus.FAILED);
            // A failed VOICE notification moves to DELIVERED; other device types move to DELINKED.
            if (notification.getDevice().getType_2().equals(DeviceType.VOICE))
            {
                notification.setState(DELIVERED);
            }
            else
            {
                notification.setState(DELINKED);
            }
            // A final failure is reported to both the parent and the source.
            sendEvent(notification, event, notification.getParent());
            sendEvent(notification, event, notification.getSourceNotification());
            return;
        }
        // When retries exist, only the source hears of the failure. Each new child then gets its
        // own PUBLISH event carrying this notification's ID, the context and the company name.
        sendEvent(notification, event, notification.getSourceNotification());
        Iterator<Notification> iter = newChildren.iterator();
        while(iter.hasNext())
        {
            LiveNotification child = (LiveNotification) iter.next();
            NotificationEvent newEvent = new NotificationEventImpl();
            newEvent.setOriginNotificationID(notification.getId());
            newEvent.setTargetNotification(child);
            newEvent.setStatus(NotificationEventStatus.PUBLISH);
            newEvent.setContext(event.getContext());
            newEvent.setCompanyName(event.getCompanyName());
            child.process(newEvent);
        }
    }
    
    
    @Override
    public void processProviderDelivered(DeviceNotification notification, NotificationEvent event)
    {
        // Same all-children-delivered rule as elsewhere: success goes to the parent only when no
        // child reports undelivered.
        boolean delivered = true;
        Iterator iter = notification.getChildrenIterator();
        while(iter.hasNext() && delivered == true)
        {
            LiveNotification child = (LiveNotification) iter.next();
            delivered = child.isDelivered();
        }            
        if(delivered == true)
        {
            notification.setDelivered(true);
            notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
            sendEvent(notification, event, notification.getParent());
        }        
    }
    
    
    @Override
    public void processDeviceRead(DeviceNotification notification, NotificationEvent event)
    {
        sendEvent(notification, event, notification.getSourceNotification());
    }
    
    
    @Override
    public void processDeviceDelivered(DeviceNotification notification, NotificationEvent event)
    {
        if (notification.getDevice().getType_2().equals(DeviceType.VOICE))
        {
            // A VOICE notification that has already RESPONDED keeps that status, so a later
            // delivery report does not downgrade it.
            if (!notification.getDeliveryStatus().equals(DeliveryStatus.RESPONDED))
            {
                notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            }
        }
        sendEvent(notification, event, notification.getSourceNotification());
    }
    
    
    @Override
    public void processDeviceAttemptFailure(DeviceNotification notification, NotificationEvent event)
    {
        // Forwarded to the source without changing state or delivery status.
        sendEvent(notification, event, notification.getSourceNotification());
    }

}
