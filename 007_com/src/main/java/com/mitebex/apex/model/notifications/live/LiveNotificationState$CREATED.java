package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.NotificationEvent;

class CREATED extends LiveNotificationState {

		CREATED() {
			super();
		}

		@Override
		public void processPublish(LiveNotification notification, NotificationEvent event){
			event.getContext().getNotificationService().flush();
			notification.setState(SERVICEABLE);

			//audit live notification created
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED, notification.getDeliveryProvider().getName());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);

		}
	}
