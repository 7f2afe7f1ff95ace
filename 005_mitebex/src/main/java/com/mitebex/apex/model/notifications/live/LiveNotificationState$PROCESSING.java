/*
 * Event handlers for a live notification whose delivery is in progress, inherited by subclasses
 * such as DISPATCHING. Each handler changes the notification's state, retry count or delivery
 * status, and most write an audit through the shared audit service. An optional event variable can
 * move the audit timestamp back in time. Outcomes that concern the parent go out through sendEvent
 * with no delay. A retry instead sends a delayed RESUME to the notification itself. Queued
 * notifications and failed queries on queryable providers schedule the next status query.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.QueryableProvider;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

class LiveNotificationState$PROCESSING extends LiveNotificationState {
   /** Masked string constants. */
   private static final String[] STRINGS = {
           decode("", 112, 72, 106, 67, 109),
           decode("", 112, 72, 106, 67, 109),
           decode("", 112, 72, 106, 67, 109),
           decode("", 112, 72, 106, 67, 109),
           decode("", 112, 72, 106, 67, 109)
   };

   public void processProviderDelivered(LiveNotification notification, NotificationEvent event)
   {
       // The message is logged whenever the handling object is not the PROCESSING constant, for
       // example a subclass that inherits this method. The transition below still happens.
       if (this != PROCESSING)
           logDebug(LogMessages.SKIPPING_PROCESSING, notification.getId());
       notification.setState(LiveNotificationState.DELIVERED_PROVIDER);
       // The state is set first, so the shared helper runs with the notification already in
       // DELIVERED_PROVIDER.
       processProviderDeliveredEvent(notification, event);
   }
   
   public void processConnectionFailure(LiveNotification notification, NotificationEvent event)
   {
       // Retry if max retries isn't exceeded.
       ProtocolServiceProvider p = notification.getDeliveryProvider();
       // Attempts are counted against the provider's limit. With getRetryTimes() of 3, attempts 0,
       // 1 and 2 retry, and the fourth failure takes the else branch. A limit of 0 fails at once.
       if (notification.getRetryAttempts() < p.getRetryTimes())
       {
           notification.setRetryAttempts(notification.getRetryAttempts()+1);
           notification.setState(RETRY);

           // Trigger a retry live notification event
           long interval = TimeUnit.MILLISECONDS.convert(p.getRetryInterval(), TimeUnit.SECONDS);
           
           // The detail defaults to STRINGS[1] unless the event carries the STRINGS[2] variable.
           // It is wrapped in a one-element list for the audit.
           String detail = STRINGS[1];
           if (event.variableExists(STRINGS[2]))
               detail = event.getStringValue(STRINGS[2]);
           List detailList = new ArrayList();
           detailList.add(detail);

           NotificationAuditEvent audit = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_RETRY, detailList);
           // Need to update the audit event date.  It can be in the past.
           if (event.variableExists(STRINGS[0]))
           {
               String value;
               // If the value is non-numeric, parseLong throws after the retry count and RETRY
               // state have already changed. The audit is then not saved and no RESUME is sent.
               if ((value = event.getStringValue(STRINGS[0])) != null)
                   audit.setTimestamp(new Date(Long.parseLong(value)));
           }
           getAuditService().saveOrUpdateAuditEvent(audit);
           // The RESUME event targets this notification, not its parent, and is delayed by the
           // retry interval.
           sendEvent(notification, event, notification, NotificationEventStatus.RESUME, interval);
       }
       else
       {
           logWarn(com.mitebex.apex.model.notifications.live.LogMessages.EXCEED_MAX_RETRIES);
           
           // Failed; retries exceeded.
           NotificationAuditEvent audit = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES);
           // Need to update the audit event date.  It can be in the past.
           if (event.variableExists(STRINGS[0]))
           {
               String value;
               if ((value = event.getStringValue(STRINGS[0])) != null)
                   audit.setTimestamp(new Date(Long.parseLong(value)));
           }
           getAuditService().saveOrUpdateAuditEvent(audit);
           // Retries are used up, so the notification ends as FAILURE with delivery status FAILED.
           notification.setState(LiveNotificationState.FAILURE);
           notification.setDeliveryStatus(DeliveryStatus.FAILED);
           // The existence check runs on the script object but the value is read from the event.
           // Without the variable, the fixed STRINGS[4] text is stored.
           if (event.getScriptObject().variableExists(STRINGS[3]))
           {
               notification.setErrorMessage(event.getStringValue(STRINGS[3]));
           }
           else
           {
               notification.setErrorMessage(STRINGS[4]);
           }
           // The parent is told of the delivery failure immediately, with a delay of 0.
           sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
       }
   }
   
   public void processDeliveryFailure(LiveNotification notification, NotificationEvent event)
   {
       internalProcessDeliveryFailure(notification, event);
   }
   
   public void processProviderQueued(LiveNotification notification, NotificationEvent event)
   {
       notification.setState(QUEUED_PROVIDER);
       ProtocolServiceProvider provider = notification.getDeliveryProvider();
       // Only queryable providers get a next query scheduled. Otherwise the notification waits in
       // QUEUED_PROVIDER for a later event.
       if (provider instanceof QueryableProvider)
           setNextQueryEvent(notification, event, (QueryableProvider)provider);
   }
   
   public void processDeviceDelivered(LiveNotification notification, NotificationEvent event)
   {
       internalProcessDeviceDelivered(notification, event);
   }
   
   public void processDeviceRead(LiveNotification notification, NotificationEvent event)
   {
       internalProcessDeviceRead(notification, event);
   }
   
   public void processDeviceAttemptFailure(LiveNotification notification, NotificationEvent event)
   {
       // The failure is only forwarded to the parent, and this notification's state is left
       // unchanged.
       sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, 0);
   }
  
   public void processProviderTimeout(LiveNotification notification, NotificationEvent event)
   {
       notification.setState(LiveNotificationState.FAILURE);
       notification.setDeliveryStatus(DeliveryStatus.FAILED);
       // A provider timeout is terminal and does not retry. The failure type marks it as timed
       // out.
       notification.setFailureType(UserSessionStatus.TIMED_OUT);

       NotificationAuditEvent audit = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT);
       audit.setAuditMessage(notification.getDeliveryProvider().getName());
       // The parent is notified before the timestamp override is parsed. A non-numeric value
       // therefore throws after the failure event has gone out, and the audit is not saved.
       sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
       // Need to update the audit event date.  It can be in the past.
       if (event.variableExists(STRINGS[0]))
       {
           String value;
           if ((value = event.getStringValue(STRINGS[0])) != null)
               audit.setTimestamp(new Date(Long.parseLong(value)));
       }
       
       getAuditService().saveOrUpdateAuditEvent(audit);
   }
   
   public void processQueryFailure(LiveNotification notification, NotificationEvent event)
   {
       // A failed status query is not terminal. The notification returns to DELIVERED_PROVIDER,
       // and a queryable provider gets another query scheduled.
       notification.setState(LiveNotificationState.DELIVERED_PROVIDER);
       NotificationAuditEvent audit = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_QUERY_FAILURE);
       // Need to update the audit event date.  It can be in the past.
       if (event.variableExists(STRINGS[0]))
       {
           String value;
           if ((value = event.getStringValue(STRINGS[0])) != null)
               audit.setTimestamp(new Date(Long.parseLong(value)));
       }
       getAuditService().saveOrUpdateAuditEvent(audit);
       
       ProtocolServiceProvider provider = notification.getDeliveryProvider();
       if (provider instanceof QueryableProvider)
           setNextQueryEvent(notification, event, (QueryableProvider)provider);
   }
   
   public void processResume(LiveNotification notification, NotificationEvent event)
   {
       // A resume counts as a further attempt. The same event is then handed back to
       // notification.process with the notification now in RETRY.
       notification.setRetryAttempts(notification.getRetryAttempts()+1);
       notification.setState(RETRY);
       notification.process(event);
   }
   
   public void processSuspend(LiveNotification n, NotificationEvent e)
   {
       // getInCoverageDate() must not be null, or getTime() throws before any audit is created.
       NotificationAuditEvent audit = NotificationAuditEvent.createEvent(n.getEventId(), n.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(e.getInCoverageDate().getTime()));
       // Need to update the audit event date.  It can be in the past.
       if (e.variableExists(STRINGS[0]))
       {
           String value;
           if ((value = e.getStringValue(STRINGS[0])) != null)
               audit.setTimestamp(new Date(Long.parseLong(value)));
       }
       getAuditService().saveOrUpdateAuditEvent(audit);
       n.setState(SUSPENDED);
   }
}
