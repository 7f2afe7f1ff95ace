/*
 * State for a live notification that has been dispatched. A dispatched event moves it on to
 * PROCESSING, and a suspend event writes a suspension audit and moves it to SUSPENDED. Any other
 * event uses the handlers inherited from the PROCESSING state.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class LiveNotificationState$DISPATCHING extends LiveNotificationState$PROCESSING {
   /** Masked string constant. */
   private static final String STRING = decode("", 122, 30, 82, 28, 127);
   
   public void processDispatched(LiveNotification notification, NotificationEvent event)
   {
       notification.setState(PROCESSING);
   }
   
   public void processSuspend(LiveNotification n, NotificationEvent e)
   {
       NotificationAuditEvent audit = NotificationAuditEvent.createEvent(n.getEventId(), n.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(e.getInCoverageDate().getTime()));
       // Need to update the audit event date.  It can be in the past.
       if (e.variableExists(STRING))
       {
           String value;
           // The audit detail is the in-coverage date in epoch milliseconds. A value under the
           // STRING variable, such as "5000", replaces the audit timestamp with new Date(5000). A
           // non-numeric value makes parseLong throw, so neither the save nor the state change
           // happens.
           if ((value = e.getStringValue(STRING)) != null)
               audit.setTimestamp(new Date(Long.parseLong(value)));
       }
       getAuditService().saveOrUpdateAuditEvent(audit);
       n.setState(SUSPENDED);
   }
}
