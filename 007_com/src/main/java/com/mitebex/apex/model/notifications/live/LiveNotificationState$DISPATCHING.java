package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class DISPATCHING extends PROCESSING{
	private static final String variableName = "";
		DISPATCHING() {
			super();
		}
		
		@Override
		public void processDispatched(LiveNotification notification, NotificationEvent event){
			notification.setState(PROCESSING);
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
	}
