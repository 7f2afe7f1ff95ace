/*
 * State for a live notification that has reached a serviceable point. A delivery failure goes to
 * the shared failure helper. A suspend writes a suspension audit whose detail is the in-coverage
 * time and moves the notification to SUSPENDED. A provider-delivered event moves it to
 * DELIVERED_PROVIDER.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class LiveNotificationState$SERVICEABLE extends LiveNotificationState {
   /** Masked string constant. */
   private static final String STRING = decode("", 127, 5, 72, 36, 43);
   
   public void processDeliveryFailure(LiveNotification notification, NotificationEvent event)
   {
       internalProcessDeliveryFailure(notification, event);
   }
   
   public void processSuspend(LiveNotification n, NotificationEvent e)
   {
       NotificationAuditEvent audit = NotificationAuditEvent.createEvent(n.getEventId(), n.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(e.getInCoverageDate().getTime()));
       // Need to update the audit event date.  It can be in the past.
       if (e.variableExists(STRING))
       {
           String value;
           // A numeric string under STRING, such as "5000", overrides the audit time with new
           // Date(5000). A non-numeric one throws before the save and before the change to
           // SUSPENDED.
           if ((value = e.getStringValue(STRING)) != null)
               audit.setTimestamp(new Date(Long.parseLong(value)));
       }
       getAuditService().saveOrUpdateAuditEvent(audit);
       n.setState(SUSPENDED);
   }
   
   public void processProviderDelivered(LiveNotification notification, NotificationEvent event)
   {
       // The skip message is logged unless this object is the PROCESSING constant. The
       // notification still moves to DELIVERED_PROVIDER before the shared helper runs.
       if (this != PROCESSING)
           logDebug(LogMessages.SKIPPING_PROCESSING, notification.getId());
       notification.setState(LiveNotificationState.DELIVERED_PROVIDER);
       processProviderDeliveredEvent(notification, event);
   }
}
