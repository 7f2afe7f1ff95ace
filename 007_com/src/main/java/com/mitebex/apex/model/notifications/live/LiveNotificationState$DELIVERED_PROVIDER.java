package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

import java.util.Date;

class DELIVERED_PROVIDER extends LiveNotificationState {
		private static final String variableName = "";
		DELIVERED_PROVIDER() {
			super();
		}


		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			logProviderDelivered2AuditEvent(notification, event);
			logWarn(LogMessages.UNABLE_TO_PROCESS, this, event.getStatus());
		}
		
		@Override
		public void processQueryProvider(LiveNotification notification, NotificationEvent event){
			notification.setState(QUERY_PROVIDER);
			notification.setLastQueryDate(new Date());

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
		public void processDeviceDelivered(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceDelivered(notification, event);
		}
		
		@Override
		public void processDeviceRead(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceRead(notification, event);
		}
	}
