package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

import java.util.Date;

class SERVICEABLE extends LiveNotificationState {

		private static final String variableName = "";
		SERVICEABLE() {
			super();
		}

		@Override
		public void processDeliveryFailure(LiveNotification notification, NotificationEvent event){
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
			if(event.variableExists(variableName)){
				String timestampStr = event.getStringValue(variableName);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);

		}

		@Override
		public void processSuspend(LiveNotification notification, NotificationEvent event){
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(event.getInCoverageDate().getTime()));
			if(event.variableExists(variableName)){
				String timestampStr = event.getStringValue(variableName);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);	
			notification.setState(SUSPENDED);
		}
		
		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			if(this != PROCESSING){
				logDebug(LogMessages.SKIPPING_PROCESSING, notification.getId());
			}
			notification.setState(DELIVERED_PROVIDER);
			processProviderDeliveredEvent(notification, event);
		}
	}
